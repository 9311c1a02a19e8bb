/*
 * Ties annotation datasets to one 2D viewport. The group keeps the open datasets and marks one as
 * current, adds an AnnotationRenderer and itself as viewport overlays, and receives every
 * ToolAction it creates in actionPerformed. The viewport functions are each given this group. The
 * package-private editing methods convert geometry between view and dataset coordinates with
 * toView and toData, change objects of the current dataset, mark it as changed and repaint. The
 * selection is an array of ObjectReference compared by model id and object id, and it is emptied
 * whenever another dataset becomes current. StateListeners hear of type, overlay, scaling and name
 * changes, each notified over a copy of the listener list.
 */
package com.torvibex.orbitx.uif.annotation.function;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.transform.AffineTransform2D;
import com.torvibex.orbit.core.coordinate.transform.CoordinateTransform;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.object.ObjectReference;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.render.ParameterUnits;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewTransform;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbitx.uif.annotation.AnnotationDataSet;
import com.torvibex.orbitx.uif.annotation.AnnotationRenderer;
import com.torvibex.orbitx.uif.annotation.AnnotationStorage;
import com.torvibex.orbitx.uif.annotation.Annotations;
import com.torvibex.orbitx.uif.annotation.Areas;
import com.torvibex.orbitx.uif.annotation.Lines;
import com.torvibex.orbitx.uif.annotation.Points;
import com.torvibex.orbitx.uif.annotation.ScaledTexts;
import com.torvibex.orbitx.uif.annotation.UnscaledTexts;
import com.torvibex.orbitx.uif.dataseteditor.DataSetEditor;
import com.torvibex.orbitx.uif.dataseteditor.handles.HandleBoxManager;
import com.torvibex.orbitx.uif.util.ChildWindow;
import com.torvibex.orbitx.uif.util.FileSelection;
import com.torvibex.orbitx.uif.util.InputDialog;
import com.torvibex.orbitx.uif.viewport.ViewportFunction;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionGroup;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.orbitx.uif.viewport.standard.PlacePointFunction;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.TreeMap;

/**
 * The annotation functions of a 2D viewport, registered under the name "AnnotationFunctionGroup".
 * <p>
 * The group keeps the open annotation datasets and draws them over the viewport (through an
 * {@link AnnotationRenderer}); new annotations and all edits go to the current dataset. It
 * offers the file actions (new, open, save, save as, close), the actions that draw a new
 * annotation of a type, and the functions that select, move, rotate, nudge, restyle, resize,
 * delete and edit the annotations of the current dataset.
 */
public final class AnnotationFunctionGroup implements ViewportFunctionGroup, AnnotationFunctionContext,
        ToolAction.Listener, I_ViewportOverlay {

    /** Name of the group. */
    public static final String NAME = "AnnotationFunctionGroup";

    /* Extension of annotation files. */
    private static final String EXTENSION = "oaf";

    /* Mouse distance, in pixels, at which an annotation or a vertex is found. */
    private static final double PICK_DISTANCE = 4.0;

    /**
     * Listener of the state of the group.
     */
    public interface StateListener {

        /**
         * The type of new annotations changed, or an annotation of that type was created.
         *
         * @param created true when an annotation was created
         */
        void annotationNewObjectTypeChanged(AnnotationFunctionGroup group, int newObjectType, boolean created);

        /** The annotations are shown as grey boxes, or drawn again. */
        void annotationOverlayModeChanged(AnnotationFunctionGroup group, boolean overlayMode);

        /** New texts (and the selected texts) scale with the map, or keep their size on screen. */
        void annotationSelectionScaledChanged(AnnotationFunctionGroup group, boolean selectionScaled);

        /** The current dataset, or its name, changed. */
        void annotationNameChanged(AnnotationFunctionGroup group, String name);
    }

    /**
     * Supplies the function manager in the constructor and is handed out again by
     * getDataSetEditor.
     */
    private final DataSetEditor dataSetEditor;
    /**
     * Taken once from the editor; every view definition, CRS, overlay, repaint and active-function
     * call of the group goes through it.
     */
    private final ViewportFunctionManager manager;
    /**
     * Receives this group as its AnnotationFunctionContext, so it reads getAllDataSets and
     * isOverlayMode from here; its render bounds are also used for picking and for the selection
     * outline.
     */
    private final AnnotationRenderer renderer;
    /**
     * Open datasets in opening order; getAllDataSets returns them in this order, and closeDataSet
     * falls back to the last entry.
     */
    private final ArrayList<AnnotationDataSet> dataSets;
    /**
     * Kept free of duplicates by addListener.
     */
    private final ArrayList<StateListener> listeners;
    /**
     * Target of new annotations and of every edit; null when nothing is open, which updateActions
     * uses to turn off save, save as, close, zoom to extent and edit text.
     */
    private AnnotationDataSet currentDataSet;
    /**
     * Flipped only by the overlay action and read by the renderer through isOverlayMode; starts
     * false.
     */
    private boolean overlayMode;
    /**
     * Starts true. Decides whether a text action draws a 4xx or a 5xx type and to which text model
     * convertSelectedTexts moves the selected texts.
     */
    private boolean scaledMode;
    /**
     * Never null: it starts as an empty array, and every change builds a new array rather than
     * editing this one in place.
     */
    private ObjectReference[] selection;
    /* The appearance copied by the copy function, null before the first copy. */
    private Object[] copiedFormat;
    /**
     * Type of the annotation whose format was copied; pasteFormat compares its model with the
     * model of the target.
     */
    private int copiedFormatType;

    /**
     * File and view actions; each is created with this group as listener, and actionPerformed
     * tells them apart by identity.
     */
    private final ToolAction newDataSetAction;
    private final ToolAction openDataSetAction;
    private final ToolAction saveDataSetAction;
    private final ToolAction saveDataSetAsAction;
    private final ToolAction closeDataSetAction;
    private final ToolAction toggleOverlayModeAction;
    private final ToolAction scaledOrUnscaledAction;
    private final ToolAction zoomToExtentAction;
    private final ToolAction editTextAction;
    /* The actions that draw a new annotation, with the compact type they draw. */
    private final LinkedHashMap<ToolAction, Integer> newActions;
    /**
     * The draw actions are kept in fields for the getters and also as keys of newActions, which is
     * what actionPerformed looks up.
     */
    private final ToolAction newRectangleAction;
    private final ToolAction newCircleAction;
    private final ToolAction newAreaAction;
    private final ToolAction newPointAction;
    private final ToolAction newLineAction;
    private final ToolAction newFreehandAction;
    private final ToolAction newArrowAction;
    private final ToolAction newDimensionAction;
    private final ToolAction newNoteAction;
    private final ToolAction newTextAction;
    private final ToolAction newTextboxAction;
    private final ToolAction newTextcalloutAction;
    private final ToolAction newTextboxRndAction;
    private final ToolAction newTextcalloutRndAction;

    /**
     * Functions driven by the viewport manager; all but nudgeFunction are returned by
     * getFunctions, so nudgeFunction is enabled on its own.
     */
    private final AnnotationNewFunction newFunction;
    private final AnnotationFunction selectFunction;
    private final AnnotationFunction copyFunction;
    private final AnnotationFunction pasteFormatFunction;
    private final AnnotationFunction moveVertexFunction;
    private final AnnotationFunction deleteFunction;
    private final AnnotationFunction showPropertiesFunction;
    private final AnnotationRotateFunction rotateFunction;
    private final AnnotationResetSizeFunction resetSizeFunction;
    private final AnnotationNudgeFunction nudgeFunction;

    /**
     * Create the group for the viewport of a dataset editor and start drawing its annotations.
     *
     * @param dataSetEditor The dataset editor of the viewport
     */
    public AnnotationFunctionGroup(DataSetEditor dataSetEditor) {
        this.dataSetEditor = dataSetEditor;
        this.manager = dataSetEditor.getFunctionManager();
        // The renderer keeps a reference to this group and draws whatever getAllDataSets returns
        // at paint time.
        this.renderer = new AnnotationRenderer(this);
        this.dataSets = new ArrayList<AnnotationDataSet>();
        this.listeners = new ArrayList<StateListener>();
        // New texts scale with the map until the scaled action is toggled.
        this.scaledMode = true;
        this.selection = new ObjectReference[0];

        // Each action gets a command name, a Settings language key, a default label and a tooltip.
        newDataSetAction = createAction("AnnotationNewDataSet", "uif.annotation.dataset.new", "New", "New annotations");
        openDataSetAction = createAction("AnnotationOpenDataSet", "uif.annotation.dataset.open", "Open...", "Open an annotation file");
        saveDataSetAction = createAction("AnnotationSaveDataSet", "uif.annotation.dataset.save", "Save", "Save the annotations");
        saveDataSetAsAction = createAction("AnnotationSaveDataSetAs", "uif.annotation.dataset.save_as", "Save as...", "Save the annotations to another file");
        closeDataSetAction = createAction("AnnotationCloseDataSet", "uif.annotation.dataset.close", "Close", "Close the annotations");
        toggleOverlayModeAction = createAction("AnnotationOverlayMode", "uif.annotation.overlay_mode", "Overlay", "Show the annotations as boxes");
        scaledOrUnscaledAction = createAction("AnnotationScaled", "uif.annotation.scaled", "Scaled", "Texts scale with the map");
        zoomToExtentAction = createAction("AnnotationZoomToExtent", "uif.annotation.zoom_to_extent", "Zoom to extent", "Zoom to the annotations");
        editTextAction = createAction("AnnotationEditText", "uif.annotation.edit_text", "Edit text", "Edit the text of the selected annotations");

        // Must exist before the createNewAction calls below, since each of them puts its action
        // into this map; the LinkedHashMap keeps the order of these calls for setEnabled.
        newActions = new LinkedHashMap<ToolAction, Integer>();
        // The third argument is the type stored for the action; judging by the labels its hundreds
        // digit groups the kinds, 1 for point and note, 2 for lines, 3 for areas and 4 for texts,
        // the grouping that createObject and actionPerformed test with type / 100.
        newRectangleAction = createNewAction("Rectangle", "Rectangle", 302);
        newCircleAction = createNewAction("Circle", "Circle", 303);
        newAreaAction = createNewAction("Area", "Area", 301);
        newPointAction = createNewAction("Point", "Point", 101);
        newLineAction = createNewAction("Line", "Line", 201);
        newFreehandAction = createNewAction("Freehand", "Freehand line", 202);
        newArrowAction = createNewAction("Arrow", "Arrow", 203);
        newDimensionAction = createNewAction("Dimension", "Dimension", 204);
        newNoteAction = createNewAction("Note", "Note", 102);
        newTextAction = createNewAction("Text", "Text", 401);
        newTextboxAction = createNewAction("Textbox", "Text box", 402);
        newTextcalloutAction = createNewAction("Textcallout", "Text callout", 403);
        newTextboxRndAction = createNewAction("TextboxRnd", "Rounded text box", 404);
        newTextcalloutRndAction = createNewAction("TextcalloutRnd", "Rounded text callout", 405);

        // Each function is given this group, through which it reaches the selection and the
        // editing methods.
        newFunction = new AnnotationNewFunction(this);
        selectFunction = new AnnotationFunction(this, AnnotationFunction.SELECT, "AnnotationSelect",
                "uif.annotation.select", "Select", "Select and move annotations");
        copyFunction = new AnnotationFunction(this, AnnotationFunction.COPY_FORMAT, "AnnotationCopyFormat",
                "uif.annotation.copy_format", "Copy format", "Copy the appearance of the clicked annotation");
        pasteFormatFunction = new AnnotationFunction(this, AnnotationFunction.PASTE_FORMAT, "AnnotationPasteFormat",
                "uif.annotation.paste_format", "Paste format", "Give the clicked annotation the copied appearance");
        moveVertexFunction = new AnnotationFunction(this, AnnotationFunction.MOVE_VERTEX, "AnnotationMoveVertex",
                "uif.annotation.move_vertex", "Move vertex", "Drag a vertex of the selected annotation");
        deleteFunction = new AnnotationFunction(this, AnnotationFunction.DELETE, "AnnotationDelete",
                "uif.annotation.delete", "Delete", "Delete the selected or the clicked annotation");
        showPropertiesFunction = new AnnotationFunction(this, AnnotationFunction.SHOW_PROPERTIES,
                "AnnotationProperties", "uif.annotation.properties", "Properties",
                "Show the properties of the clicked annotation");
        rotateFunction = new AnnotationRotateFunction(this);
        resetSizeFunction = new AnnotationResetSizeFunction(this);
        nudgeFunction = new AnnotationNudgeFunction(this);

        // Two overlays are added: the renderer draws the annotations, and this group outlines the
        // selection in renderViewportOverlay. close removes the same two.
        manager.getViewportComponent().addOverlay(renderer);
        manager.getViewportComponent().addOverlay(this);
        // No dataset is open yet, so this turns off save, save as, close, zoom to extent and edit
        // text.
        updateActions();
    }

    private ToolAction createAction(String command, String key, String label, String toolTip) {
        // The group is passed as listener, so every action created here ends up in
        // actionPerformed.
        return ToolActionFactory.create(command, key, label, toolTip, this);
    }

    private ToolAction createNewAction(String name, String label, int type) {
        // The command is AnnotationNew plus the name, the key uses the lower-cased name and the
        // tooltip joins the localized prefix and the label with " : "; e.g. name TextboxRnd gives
        // command AnnotationNewTextboxRnd and key uif.annotation.new.textboxrnd.
        ToolAction action = ToolActionFactory.create("AnnotationNew" + name, "uif.annotation.new." + name.toLowerCase(),
                label, Settings.getLanguage("uif.annotation.new.tooltip", "Draw a new annotation") + " : " + label, this);
        // This registration is what makes actionPerformed treat the action as a draw action.
        newActions.put(action, Integer.valueOf(type));
        return action;
    }

    /** Listen to the state of the group. */
    public void addListener(StateListener listener) {
        // Adding the same listener a second time has no effect.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    private void fireNameChanged() {
        // Listeners get an empty string when no dataset is current, otherwise the label of its
        // storage.
        String name = currentDataSet == null ? "" : currentDataSet.getStorage().getLabel();
        // Iterates over a copy, so a listener that adds a listener while being notified does not
        // disturb the loop.
        for (StateListener listener : listeners.toArray(new StateListener[0])) {
            listener.annotationNameChanged(this, name);
        }
    }

    // ---------------------------------------------------------------------------------------
    // ViewportFunctionGroup and AnnotationFunctionContext
    // ---------------------------------------------------------------------------------------

    @Override
    public ViewportFunctionManager getManager() {
        return manager;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public ViewportFunction[] getFunctions() {
        // Builds a new array on each call; setEnabled, close and isAnnotationFunction all work
        // from it.
        return new ViewportFunction[]{newFunction, selectFunction, copyFunction, pasteFormatFunction,
                moveVertexFunction, deleteFunction, showPropertiesFunction, rotateFunction, resetSizeFunction};
    }

    /**
     * Enable or disable all actions and functions of the group.
     */
    @Override
    public void setEnabled(boolean enabled) {
        for (ViewportFunction function : getFunctions()) {
            function.setEnabled(enabled);
        }
        // The nudge function is not in getFunctions, so it is switched here on its own.
        nudgeFunction.setEnabled(enabled);
        for (ToolAction action : newActions.keySet()) {
            action.setEnabled(enabled);
        }
        newDataSetAction.setEnabled(enabled);
        openDataSetAction.setEnabled(enabled);
        toggleOverlayModeAction.setEnabled(enabled);
        scaledOrUnscaledAction.setEnabled(enabled);
        // Enabling defers to updateActions, so save, close, zoom and edit text stay off without a
        // current dataset and save stays off for a read-only one; disabling turns them off
        // outright.
        if (enabled) {
            updateActions();
        } else {
            saveDataSetAction.setEnabled(false);
            saveDataSetAsAction.setEnabled(false);
            closeDataSetAction.setEnabled(false);
            zoomToExtentAction.setEnabled(false);
            editTextAction.setEnabled(false);
        }
    }

    @Override
    public DataSetEditor getDataSetEditor() {
        return dataSetEditor;
    }

    @Override
    public HandleBoxManager getHandleBoxManager() {
        // This group supplies no handle box manager and no tool bar; callers get null.
        return null;
    }

    @Override
    public ChildWindow getToolBar() {
        return null;
    }

    /**
     * Stop drawing the annotations and close the functions.
     */
    @Override
    public void close() {
        // The functions are closed before the two overlays are removed.
        for (ViewportFunction function : getFunctions()) {
            function.close();
        }
        manager.getViewportComponent().removeOverlay(renderer);
        manager.getViewportComponent().removeOverlay(this);
    }

    @Override
    public boolean hasDisplayHotspot() {
        return false;
    }

    @Override
    public void findDisplayHotspot(MouseEvent event) {
    }

    @Override
    public void doClickDisplayHotspot() {
    }

    @Override
    public AnnotationDataSet[] getAllDataSets() {
        // Returns a new array on each call, so changes to it do not reach the dataset list.
        return dataSets.toArray(new AnnotationDataSet[0]);
    }

    @Override
    public boolean isOverlayMode() {
        return overlayMode;
    }

    /** @return true when new texts scale with the map */
    public boolean isScaledMode() {
        return scaledMode;
    }

    // ---------------------------------------------------------------------------------------
    // Datasets
    // ---------------------------------------------------------------------------------------

    /** @return the dataset new annotations and edits go to, null when none is open */
    public AnnotationDataSet getCurrentDataSet() {
        return currentDataSet;
    }

    /**
     * Open a new, empty annotation dataset in the CRS of the view and make it current.
     */
    public void newDataSet() {
        // linkToFile(null) gives a storage with no file name, so the first save shows the file
        // chooser; openDataSet gives it the view CRS when the storage has none.
        openDataSet(new AnnotationDataSet(AnnotationStorage.linkToFile(null)));
    }

    /**
     * Show a dataset and make it the current one. A storage without CRS takes the CRS of the view.
     */
    public void openDataSet(AnnotationDataSet dataSet) {
        // Filling a missing CRS before the dataset is shown lets getTransform and toData work with
        // two known CRSs.
        if (dataSet.getStorage().getCRS() == null) {
            dataSet.getStorage().setCRS(manager.getViewDefinition().getCRS());
        }
        // Opening a dataset that is already in the list only makes it current; it is not added
        // twice.
        if (!dataSets.contains(dataSet)) {
            dataSets.add(dataSet);
        }
        currentDataSet = dataSet;
        // Selected references belonged to the previous current dataset, so the selection is
        // emptied.
        selection = new ObjectReference[0];
        updateActions();
        fireNameChanged();
        repaint();
    }

    /**
     * Open an annotation file as a dataset and make it the current one. A file that cannot be
     * read is logged and shown as an error.
     *
     * @param fileName the annotation file
     */
    public void openDataSet(String fileName) {
        // The file is loaded before openDataSet, so a file that fails to load is never added to
        // the list.
        try {
            AnnotationDataSet dataSet = new AnnotationDataSet(AnnotationStorage.linkToFile(fileName));
            dataSet.load(this);
            openDataSet(dataSet);
        } catch (Exception e) {
            // The error is both logged and shown in a dialog over the viewport.
            Message.printError("AnnotationFunctionGroup", e, "Error while opening annotations " + fileName);
            MessageDialog.showErrorDialog(getParent(), e.getMessage(), getTitle());
        }
    }

    /**
     * Stop showing a dataset (unsaved changes are not saved); the last other dataset becomes the
     * current one.
     */
    public void closeDataSet(AnnotationDataSet dataSet) {
        // A dataset that is not open is ignored, with no events or repaint.
        if (!dataSets.remove(dataSet)) {
            return;
        }
        if (currentDataSet == dataSet) {
            // E.g. with A, B and C open and C current, closing C makes B current; closing A
            // instead keeps C current and its selection.
            currentDataSet = dataSets.isEmpty() ? null : dataSets.get(dataSets.size() - 1);
            selection = new ObjectReference[0];
        }
        updateActions();
        fireNameChanged();
        repaint();
    }

    /**
     * Show or hide the annotation tools: shown, the select function is started on the current
     * dataset; hidden, an active annotation function is stopped.
     */
    public void setToolsVisible(boolean visible) {
        if (visible) {
            // Starting the select function replaces whichever function was active.
            manager.setActiveFunction(selectFunction);
        } else if (isAnnotationFunction(manager.getActiveFunction())) {
            manager.setActiveFunction(null);
        }
    }

    private boolean isAnnotationFunction(ViewportFunction function) {
        // Compares by identity against the array from getFunctions.
        for (ViewportFunction own : getFunctions()) {
            if (own == function) {
                return true;
            }
        }
        return false;
    }

    private void updateActions() {
        boolean open = currentDataSet != null;
        // The && keeps isReadOnly from being called when no dataset is open; a read-only dataset
        // can still be saved as another file.
        saveDataSetAction.setEnabled(open && !currentDataSet.isReadOnly());
        saveDataSetAsAction.setEnabled(open);
        closeDataSetAction.setEnabled(open);
        zoomToExtentAction.setEnabled(open);
        editTextAction.setEnabled(open);
    }

    private void repaint() {
        manager.getViewportComponent().getComponent().repaint();
    }

    private java.awt.Component getParent() {
        // Dialogs and file choosers are parented to the viewport component.
        return manager.getViewportComponent().getComponent();
    }

    private String getTitle() {
        return Settings.getLanguage("uif.annotation.title", "Annotations");
    }

    private void openFile() {
        // Only files with the oaf extension are offered; a cancelled chooser returns null and
        // nothing is opened.
        String fileName = FileSelection.selectReadFile(Settings.getLanguage("uif.annotation.dataset.open", "Open..."),
                getParent(), null, new String[]{EXTENSION}, new String[]{"Orbit annotation file"});
        if (fileName == null) {
            return;
        }
        try {
            AnnotationDataSet dataSet = new AnnotationDataSet(AnnotationStorage.linkToFile(fileName));
            dataSet.load(this);
            openDataSet(dataSet);
        } catch (Exception e) {
            Message.printError("AnnotationFunctionGroup", e, "Error while opening annotations " + fileName);
            MessageDialog.showErrorDialog(getParent(), e.getMessage(), getTitle());
        }
    }

    /* Save the current dataset; true when saved. */
    private boolean save(boolean askFile) {
        if (currentDataSet == null) {
            return false;
        }
        AnnotationStorage storage = currentDataSet.getStorage();
        // When the storage has a storage object, a missing file name alone does not force the
        // chooser.
        boolean attribute = storage.getStorageObject() != null;
        // The chooser appears for save as, for a storage with neither storage object nor file
        // name, and for a read-only dataset; cancelling it returns false and changes nothing.
        if (askFile || (!attribute && storage.getFileName() == null) || currentDataSet.isReadOnly()) {
            String fileName = FileSelection.selectWriteFile(Settings.getLanguage("uif.annotation.dataset.save_as", "Save as..."),
                    getParent(), storage.getFileName(), new String[]{EXTENSION}, new String[]{"Orbit annotation file"});
            if (fileName == null) {
                return false;
            }
            // E.g. notes becomes notes.oaf, while Notes.OAF is kept as it is because the test is
            // on the lower-cased name.
            if (!fileName.toLowerCase().endsWith("." + EXTENSION)) {
                fileName = fileName + "." + EXTENSION;
            }
            // The new file storage takes over the old CRS so the stored coordinates keep their
            // meaning; the dataset is relinked to it before saving.
            AnnotationStorage fileStorage = AnnotationStorage.linkToFile(fileName);
            fileStorage.setCRS(storage.getCRS());
            currentDataSet.setStorage(fileStorage);
        }
        try {
            currentDataSet.save();
            // After a save the label may have changed and a once read-only dataset now has a new
            // file, so listeners and actions are brought up to date.
            fireNameChanged();
            updateActions();
            return true;
        } catch (Exception e) {
            Message.printError("AnnotationFunctionGroup", e, "Error while saving annotations");
            MessageDialog.showErrorDialog(getParent(), e.getMessage(), getTitle());
            return false;
        }
    }

    /* Close the current dataset, after asking to save its changes. */
    private void closeCurrent() {
        if (currentDataSet == null) {
            return;
        }
        if (currentDataSet.getHasChanged()) {
            // A negative answer keeps the dataset open; answer 1 saves first and keeps it open
            // when that save fails or is cancelled; any other answer closes without saving.
            int answer = MessageDialog.showQuestionDialog(getParent(),
                    Settings.getLanguage("uif.annotation.dataset.close.question", "Save the changes of the annotations?"),
                    getTitle(), 2);
            if (answer < 0) {
                return;
            }
            if (answer == 1 && !save(false)) {
                return;
            }
        }
        closeDataSet(currentDataSet);
    }

    @Override
    public void actionPerformed(ToolAction action) {
        // Draw actions are found by map lookup first; all other actions are matched by identity
        // below.
        Integer newType = newActions.get(action);
        if (newType != null) {
            int type = newType.intValue();
            // Texts drawn while not scaled get the unscaled variant: e.g. the Text box action
            // stores 402, which becomes 502 in unscaled mode. Other kinds keep their type.
            if (type / 100 == 4 && !scaledMode) {
                type += 100;
            }
            newFunction.setType(type);
            for (StateListener listener : listeners.toArray(new StateListener[0])) {
                // created is false here: only the type of the next drawing changed.
                listener.annotationNewObjectTypeChanged(this, type, false);
            }
            // The new function is started only after it has its type.
            manager.setActiveFunction(newFunction);
        } else if (action == newDataSetAction) {
            newDataSet();
        } else if (action == openDataSetAction) {
            openFile();
        } else if (action == saveDataSetAction) {
            save(false);
        } else if (action == saveDataSetAsAction) {
            save(true);
        } else if (action == closeDataSetAction) {
            closeCurrent();
        } else if (action == toggleOverlayModeAction) {
            overlayMode = !overlayMode;
            for (StateListener listener : listeners.toArray(new StateListener[0])) {
                listener.annotationOverlayModeChanged(this, overlayMode);
            }
            repaint();
        } else if (action == scaledOrUnscaledAction) {
            scaledMode = !scaledMode;
            // The selected texts are converted after the flag flips, because convertSelectedTexts
            // moves them to the model of the new mode.
            convertSelectedTexts();
            for (StateListener listener : listeners.toArray(new StateListener[0])) {
                listener.annotationSelectionScaledChanged(this, scaledMode);
            }
        } else if (action == zoomToExtentAction) {
            // Does nothing while no dataset is current.
            if (currentDataSet != null) {
                renderer.zoomToDataSet(currentDataSet, null, 0.1);
            }
        } else if (action == editTextAction) {
            editText();
        }
    }

    // ---------------------------------------------------------------------------------------
    // Actions and functions
    // ---------------------------------------------------------------------------------------

    public ToolAction getNewDataSetAction() {
        return newDataSetAction;
    }

    public ToolAction getOpenDataSetAction() {
        return openDataSetAction;
    }

    public ToolAction getSaveDataSetAction() {
        return saveDataSetAction;
    }

    public ToolAction getSaveDataSetAsAction() {
        return saveDataSetAsAction;
    }

    public ToolAction getCloseDataSetAction() {
        return closeDataSetAction;
    }

    public ToolAction getToggleOverlayModeAction() {
        return toggleOverlayModeAction;
    }

    public ToolAction getScaledOrUnscaledAction() {
        return scaledOrUnscaledAction;
    }

    public ToolAction getZoomToExtentAction() {
        return zoomToExtentAction;
    }

    public ToolAction getEditTextAction() {
        return editTextAction;
    }

    public ToolAction getNewRectangleAction() {
        return newRectangleAction;
    }

    public ToolAction getNewCircleAction() {
        return newCircleAction;
    }

    public ToolAction getNewAreaAction() {
        return newAreaAction;
    }

    public ToolAction getNewPointAction() {
        return newPointAction;
    }

    public ToolAction getNewLineAction() {
        return newLineAction;
    }

    public ToolAction getNewFreehandAction() {
        return newFreehandAction;
    }

    public ToolAction getNewArrowAction() {
        return newArrowAction;
    }

    public ToolAction getNewDimensionAction() {
        return newDimensionAction;
    }

    public ToolAction getNewNoteAction() {
        return newNoteAction;
    }

    public ToolAction getNewTextAction() {
        return newTextAction;
    }

    public ToolAction getNewTextboxAction() {
        return newTextboxAction;
    }

    public ToolAction getNewTextcalloutAction() {
        return newTextcalloutAction;
    }

    public ToolAction getNewTextboxRndAction() {
        return newTextboxRndAction;
    }

    public ToolAction getNewTextcalloutRndAction() {
        return newTextcalloutRndAction;
    }

    public AnnotationFunction getSelectFunction() {
        return selectFunction;
    }

    public AnnotationFunction getCopyFunction() {
        return copyFunction;
    }

    public AnnotationFunction getPasteFormatFunction() {
        return pasteFormatFunction;
    }

    public AnnotationFunction getMoveVertexFunction() {
        return moveVertexFunction;
    }

    public AnnotationFunction getDeleteFunction() {
        return deleteFunction;
    }

    public AnnotationFunction getShowPropertiesFunction() {
        return showPropertiesFunction;
    }

    public AnnotationRotateFunction getRotateFunction() {
        return rotateFunction;
    }

    public AnnotationResetSizeFunction getResetSizeFunction() {
        return resetSizeFunction;
    }

    public AnnotationNudgeFunction getNudgeFunction() {
        return nudgeFunction;
    }

    // ---------------------------------------------------------------------------------------
    // Editing the current dataset (used by the functions)
    // ---------------------------------------------------------------------------------------

    /* The transform from the current dataset to the view, null when none is needed. */
    private CoordinateTransform getTransform() {
        // Callers must have a current dataset; toData builds the reverse transform itself, from
        // the view CRS to the dataset CRS.
        return ViewTransform.create(currentDataSet.getStorage().getCRS(), manager.getViewDefinition().getCRS());
    }

    /* A copy of a geometry of the current dataset in view (system) coordinates. */
    private SpatialObject toView(SpatialObject spatialObject) {
        // Works on a copy so the stored geometry stays as it is until setSpatialObject is called.
        SpatialObject copy = spatialObject.copy();
        CoordinateTransform transform = getTransform();
        if (transform != null) {
            copy.transform(transform, false);
        }
        return copy;
    }

    /* A copy of a geometry in view coordinates in the coordinates of the current dataset. */
    private SpatialObject toData(SpatialObject spatialObject) {
        SpatialObject copy = spatialObject.copy();
        // Reverse of getTransform: view CRS to dataset CRS.
        CoordinateTransform reverse = ViewTransform.create(manager.getViewDefinition().getCRS(),
                currentDataSet.getStorage().getCRS());
        if (reverse != null) {
            copy.transform(reverse, false);
        }
        return copy;
    }

    /* Create an annotation from a geometry in view coordinates; texts and notes ask their text. */
    void createObject(int type, SpatialObject viewGeometry, Point2D offset) {
        // Drawing with no dataset open first creates one, so the annotation always has a target.
        if (currentDataSet == null) {
            newDataSet();
        }
        String description = null;
        // Notes (102) and the text types (4xx scaled, 5xx unscaled) need a text; cancelling the
        // dialog drops the annotation before anything is created.
        if (type == 102 || type / 100 == 4 || type / 100 == 5) {
            Object text = InputDialog.showSimpleInput(getTitle(),
                    Settings.getLanguage("uif.annotation.text", "Text") + " :", "", true, null);
            if (text == null) {
                return;
            }
            // The entered text becomes the description passed to createObject.
            description = text.toString();
        }
        ViewDefinition view = manager.getViewDefinition();
        // The geometry is converted to dataset coordinates first; the offset and the view go along
        // unchanged.
        SpatialInformationObject object = currentDataSet.createObject(type, toData(viewGeometry), description,
                offset, view);
        // When the dataset creates nothing, only a warning is logged and listeners are not told.
        if (object == null) {
            Message.printWarning("AnnotationFunctionGroup", "Could not create an annotation of type " + type);
            return;
        }
        for (StateListener listener : listeners.toArray(new StateListener[0])) {
            // created is true, so listeners learn that an annotation of this type now exists.
            listener.annotationNewObjectTypeChanged(this, type, true);
        }
        repaint();
    }

    /* The annotation of the current dataset under a mouse position, the top-most one; null for none. */
    ObjectReference findObject(Point point) {
        if (currentDataSet == null) {
            return null;
        }
        Model[] models = currentDataSet.getModels();
        // Both loops run backwards, so later models and later objects in a model are tested first
        // and the first hit is returned.
        for (int m = models.length - 1; m >= 0; m--) {
            Model model = models[m];
            for (int i = model.getObjectCount() - 1; i >= 0; i--) {
                SpatialInformationObject object = model.getObject(i);
                // Render bounds are compared directly with the mouse point; an object without
                // bounds cannot be hit.
                Rectangle2D.Double bounds = renderer.getRenderBounds(currentDataSet, object);
                if (bounds == null) {
                    continue;
                }
                // The box grows by PICK_DISTANCE on every side: bounds at x 100 with width 20
                // accept mouse x from 96 to 124.
                Rectangle2D.Double grown = new Rectangle2D.Double(bounds.x - PICK_DISTANCE, bounds.y - PICK_DISTANCE,
                        bounds.width + 2 * PICK_DISTANCE, bounds.height + 2 * PICK_DISTANCE);
                if (grown.contains(point)) {
                    // References carry the shared dataset name, the model id and the object id.
                    return new ObjectReference(AnnotationDataSet.getDataSetName(), model.getId(), object.getObjectId());
                }
            }
        }
        return null;
    }

    /** @return the selected annotations of the current dataset */
    ObjectReference[] getSelection() {
        return selection;
    }

    /* References to all annotations of the current dataset. */
    ObjectReference[] getAllReferences() {
        ArrayList<ObjectReference> all = new ArrayList<ObjectReference>();
        if (currentDataSet != null) {
            for (Model model : currentDataSet.getModels()) {
                for (int i = 0; i < model.getObjectCount(); i++) {
                    all.add(new ObjectReference(AnnotationDataSet.getDataSetName(), model.getId(),
                            model.getObject(i).getObjectId()));
                }
            }
        }
        return all.toArray(new ObjectReference[0]);
    }

    boolean isSelected(ObjectReference reference) {
        for (ObjectReference selected : selection) {
            if (same(selected, reference)) {
                return true;
            }
        }
        return false;
    }

    private static boolean same(ObjectReference a, ObjectReference b) {
        // Only the model and object ids are compared; the dataset name is not.
        return a.getModelId() == b.getModelId() && a.getObjectId() == b.getObjectId();
    }

    /* Select an annotation (null for none); with add, it is added to or removed from the selection. */
    void select(ObjectReference reference, boolean add) {
        ArrayList<ObjectReference> list = new ArrayList<ObjectReference>();
        // With add the reference is toggled: a selected one is dropped by the loop and not added
        // back, since isSelected still reads the old selection; an unselected one is appended.
        // With add and null the selection is kept.
        if (add) {
            for (ObjectReference selected : selection) {
                if (reference == null || !same(selected, reference)) {
                    list.add(selected);
                }
            }
            if (reference != null && !isSelected(reference)) {
                list.add(reference);
            }
        } else if (reference != null) {
            list.add(reference);
        }
        selection = list.toArray(new ObjectReference[0]);
        repaint();
    }

    /* The selected objects that still exist. */
    private ArrayList<SpatialInformationObject> getSelectedObjects() {
        ArrayList<SpatialInformationObject> objects = new ArrayList<SpatialInformationObject>();
        if (currentDataSet == null) {
            return objects;
        }
        for (ObjectReference reference : selection) {
            // References to removed objects are skipped, so the list never holds null.
            SpatialInformationObject object = currentDataSet.getObject(reference);
            if (object != null) {
                objects.add(object);
            }
        }
        return objects;
    }

    /* Transform the geometry of objects in view coordinates. */
    private void transformObjects(ArrayList<SpatialInformationObject> objects, AffineTransform viewTransform) {
        // The AWT transform is converted once for all objects.
        AffineTransform2D transform = AffineTransform2D.fromAffineTransform(viewTransform, null);
        for (SpatialInformationObject object : objects) {
            // Each geometry goes to view coordinates, is transformed and comes back to dataset
            // coordinates, so the transform acts in view units even when the dataset has another
            // CRS.
            SpatialObject view = toView(object.getSpatialObject());
            view.transform(transform, false);
            object.setSpatialObject(toData(view));
            // The point a callout points to moves with the text.
            int type = Annotations.getType(object);
            // Only text types carry a callout point here; notes and other kinds skip this step.
            if (ScaledTexts.hasType(type) || UnscaledTexts.hasType(type)) {
                // The callout point is kept as two attributes, defaulting to 0.0, so it is rebuilt
                // as a point, sent through the same round trip and written back.
                SpatialObject callout = toView(SpatialPoint.create(Annotations.COORDINATE_MODEL,
                        Annotations.COORDINATE_MODEL.createXY(Annotations.CALLOUT_X.getDouble(object, 0.0),
                                Annotations.CALLOUT_Y.getDouble(object, 0.0))));
                callout.transform(transform, false);
                Coordinate moved = ((SpatialPoint) toData(callout)).getCoordinate(0);
                Annotations.CALLOUT_X.setDouble(object, moved.getX());
                Annotations.CALLOUT_Y.setDouble(object, moved.getY());
            }
        }
        // The dataset is marked changed after every call, even one with an empty list.
        currentDataSet.setHasChanged(true);
        repaint();
    }

    /* Move the selection in system units. */
    void moveSelection(double dx, double dy) {
        // dx and dy are in system units and go straight into a translation.
        transformObjects(getSelectedObjects(), AffineTransform.getTranslateInstance(dx, dy));
    }

    /* Move the selection a number of screen pixels (y down). */
    void nudgeSelection(int dxPixels, int dyPixels) {
        if (selection.length == 0) {
            return;
        }
        // Converting the origin pixel and the offset pixel and subtracting gives the offset in
        // system units, including any flip or scale between screen and system axes.
        Point2D.Double origin = PlacePointFunction.screenToSystem(manager.getViewportComponent(), new Point(0, 0), false);
        Point2D.Double moved = PlacePointFunction.screenToSystem(manager.getViewportComponent(),
                new Point(dxPixels, dyPixels), false);
        moveSelection(moved.x - origin.x, moved.y - origin.y);
        // A nudge is a whole change by itself, so it ends with finishedChange, which moveSelection
        // does not call.
        finishedChange();
    }

    /* The center of the selection in system units, null without selection. */
    Point2D.Double getSelectionCenter() {
        SpatialBounds bounds = new SpatialBounds();
        for (SpatialInformationObject object : getSelectedObjects()) {
            // Bounds are taken in view coordinates, so the center matches the rotation done in
            // transformObjects.
            bounds.add(toView(object.getSpatialObject()).getBounds());
        }
        // No valid bounds, as for an empty selection, gives null.
        if (!bounds.isValid()) {
            return null;
        }
        // E.g. bounds x 10 to 30 and y 0 to 8 give the center (20, 4).
        return new Point2D.Double((bounds.getMinX() + bounds.getMaxX()) / 2.0, (bounds.getMinY() + bounds.getMaxY()) / 2.0);
    }

    /*
     * Rotate the selection counter-clockwise: symbols and texts turn, lines and areas turn around
     * the center of the selection.
     */
    void rotateSelection(double degrees) {
        Point2D.Double center = getSelectionCenter();
        if (center == null) {
            return;
        }
        ArrayList<SpatialInformationObject> geometries = new ArrayList<SpatialInformationObject>();
        for (SpatialInformationObject object : getSelectedObjects()) {
            // Point geometries keep their place and only add to the ROTATION attribute: 350 plus
            // 20 degrees stores 370, with no wrap.
            if (object.getSpatialObject() instanceof SpatialPoint) {
                Annotations.ROTATION.setDouble(object, Annotations.ROTATION.getDouble(object, 0.0) + degrees);
            } else {
                geometries.add(object);
            }
        }
        // Rotates in view units about the selection center; with only points selected the list is
        // empty and transformObjects just marks the change and repaints.
        transformObjects(geometries, AffineTransform.getRotateInstance(Math.toRadians(degrees), center.x, center.y));
    }

    /* Remove the rotation of the selected symbols and texts. */
    void clearRotation() {
        for (SpatialInformationObject object : getSelectedObjects()) {
            // Only the attribute is reset; lines and areas already turned in their geometry stay
            // turned.
            Annotations.ROTATION.setDouble(object, 0.0);
        }
        finishedChange();
    }

    /* Index of the vertex of an annotation near a mouse position, -1 for none. */
    int findVertex(ObjectReference reference, Point point) {
        SpatialInformationObject object = currentDataSet == null ? null : currentDataSet.getObject(reference);
        // Multi-part geometries never report a vertex, so only single-part geometry can be edited
        // by vertex.
        if (object == null || object.getSpatialObject().getPartCount() > 1) {
            return -1;
        }
        Coordinate[] coordinates = toView(object.getSpatialObject()).listCoordinates();
        for (int i = 0; i < coordinates.length; i++) {
            // Each vertex is converted from system to component pixels and compared with the
            // mouse; the first within twice PICK_DISTANCE, i.e. 8 pixels, wins in coordinate
            // order.
            Point2D.Double pixel = manager.getViewportComponent().systemToComponent(
                    new Point2D.Double(coordinates[i].getX(), coordinates[i].getY()));
            if (pixel.distance(point) <= 2 * PICK_DISTANCE) {
                return i;
            }
        }
        return -1;
    }

    /* Move a vertex of an annotation to a position in system units. */
    void moveVertex(ObjectReference reference, int index, Point2D.Double position) {
        SpatialInformationObject object = currentDataSet == null ? null : currentDataSet.getObject(reference);
        if (object == null) {
            return;
        }
        SpatialObject view = toView(object.getSpatialObject());
        Coordinate[] coordinates = view.listCoordinates();
        // An index out of range leaves the geometry as it is.
        if (index < 0 || index >= coordinates.length) {
            return;
        }
        Coordinate moved = Annotations.COORDINATE_MODEL.createXY(position.x, position.y);
        coordinates[index] = moved;
        SpatialObject result;
        if (view instanceof SpatialPoint) {
            result = new SpatialPoint(Annotations.COORDINATE_MODEL, coordinates);
        } else {
            boolean area = view instanceof SpatialArea;
            // The first vertex of an area is repeated at its end, so moving either end moves both;
            // e.g. with 5 coordinates, moving index 0 also sets index 4.
            if (area && coordinates.length > 1) {
                // The closing vertex follows the first one.
                int last = coordinates.length - 1;
                if (index == 0) {
                    coordinates[last] = moved;
                } else if (index == last) {
                    coordinates[0] = moved;
                }
            }
            // Lines and areas are rebuilt as a single part from the changed list, matching the
            // single-part limit in findVertex.
            SPath path = SPath.fromPart(SPart.fromCoordinates(coordinates, false));
            result = area ? new SpatialArea(path) : new SpatialLine(path);
        }
        object.setSpatialObject(toData(result));
        currentDataSet.setHasChanged(true);
        repaint();
    }

    /* A drag or a change of the annotations ended. */
    void finishedChange() {
        // With no current dataset this only repaints.
        if (currentDataSet != null) {
            currentDataSet.setHasChanged(true);
        }
        repaint();
    }

    /* The appearance attributes copied and pasted. */
    private static final Annotations.Field[] FORMAT = {Annotations.OUTLINE_COLOR, Annotations.FILL_COLOR,
            Annotations.SIZE, Annotations.STYLE, Annotations.ROUNDED};

    /* Copy the appearance of an annotation. */
    void copyFormat(ObjectReference reference) {
        SpatialInformationObject object = currentDataSet == null ? null : currentDataSet.getObject(reference);
        if (object == null) {
            return;
        }
        // Values are read in FORMAT order; pasteFormat relies on indexes 0 and 1 being the two
        // colors and indexes from 2 on being size, style and rounded.
        copiedFormat = new Object[FORMAT.length];
        for (int i = 0; i < FORMAT.length; i++) {
            copiedFormat[i] = FORMAT[i].get(object);
        }
        copiedFormatType = Annotations.getType(object);
    }

    /* Give an annotation the copied appearance; the size and text style only within one model. */
    void pasteFormat(ObjectReference reference) {
        SpatialInformationObject object = currentDataSet == null ? null : currentDataSet.getObject(reference);
        if (object == null || copiedFormat == null) {
            return;
        }
        // The models for the target type and the copied type are compared by identity.
        boolean sameModel = currentDataSet.getModel(Annotations.getType(object)) == currentDataSet.getModel(copiedFormatType);
        // The colors are pasted in every case, written as strings.
        Annotations.OUTLINE_COLOR.setString(object, String.valueOf(copiedFormat[0]));
        Annotations.FILL_COLOR.setString(object, String.valueOf(copiedFormat[1]));
        if (sameModel) {
            for (int i = 2; i < FORMAT.length; i++) {
                // Only number values are pasted: SIZE as a double, the others as ints; any other
                // copied value leaves the target attribute as it was.
                if (copiedFormat[i] instanceof Number) {
                    if (FORMAT[i] == Annotations.SIZE) {
                        FORMAT[i].setDouble(object, ((Number) copiedFormat[i]).doubleValue());
                    } else {
                        FORMAT[i].setInt(object, ((Number) copiedFormat[i]).intValue());
                    }
                }
            }
        }
        finishedChange();
    }

    /* Delete annotations of the current dataset. */
    void deleteObjects(ObjectReference[] references) {
        if (currentDataSet == null || references.length == 0) {
            return;
        }
        // After removal the selection keeps only references whose objects still exist, which drops
        // the deleted ones.
        currentDataSet.removeObjects(references);
        ArrayList<ObjectReference> left = new ArrayList<ObjectReference>();
        for (ObjectReference selected : selection) {
            if (currentDataSet.getObject(selected) != null) {
                left.add(selected);
            }
        }
        selection = left.toArray(new ObjectReference[0]);
        repaint();
    }

    /* Show the properties of an annotation and let the description be changed. */
    void showProperties(ObjectReference reference) {
        SpatialInformationObject object = currentDataSet == null ? null : currentDataSet.getObject(reference);
        if (object == null) {
            return;
        }
        int type = Annotations.getType(object);
        // The message lists type and id, each value taken from the object, followed by the
        // description prompt.
        String message = Settings.getLanguage("uif.annotation.properties.type", "Type") + " : " + type + "\n"
                + Settings.getLanguage("uif.annotation.properties.id", "Id") + " : " + object.getObjectId() + "\n"
                + Settings.getLanguage("uif.annotation.properties.description", "Description") + " :";
        Object description = InputDialog.showSimpleInput(getTitle(), message, Annotations.getDescription(object),
                false, null);
        // A cancelled dialog or an unchanged text leaves the object and its changed flag alone.
        if (description != null && !description.toString().equals(Annotations.getDescription(object))) {
            Annotations.DESCRIPTION.setString(object, description.toString());
            finishedChange();
        }
    }

    /* Ask a new text for the selected texts and notes. */
    private void editText() {
        for (SpatialInformationObject object : getSelectedObjects()) {
            int type = Annotations.getType(object);
            // Only notes and scaled or unscaled texts are asked for, one dialog after another for
            // each selected text.
            if (type != 102 && !ScaledTexts.hasType(type) && !UnscaledTexts.hasType(type)) {
                continue;
            }
            Object text = InputDialog.showSimpleInput(getTitle(),
                    Settings.getLanguage("uif.annotation.text", "Text") + " :", Annotations.TEXT.getString(object),
                    true, null);
            if (text != null) {
                Annotations.TEXT.setString(object, text.toString());
                // The new text is written to both TEXT and DESCRIPTION.
                Annotations.DESCRIPTION.setString(object, text.toString());
                finishedChange();
            }
        }
    }

    /* The size of a new annotation of a type in the current view. */
    private double getDefaultSize(int type) {
        // Points and lines or areas get fixed sizes of 3.0 and 0.5, whatever the view.
        if (Points.hasType(type)) {
            return 3.0;
        }
        if (Lines.hasType(type) || Areas.hasType(type)) {
            return 0.5;
        }
        ViewDefinition view = manager.getViewDefinition();
        // A scaled text's 12 is multiplied by the render-to-system scale of the work set, e.g. 2.5
        // gives 30; without a view system area every text falls back to 12.
        if (ScaledTexts.hasType(type) && view != null && view.hasSystemArea()) {
            return 12.0 * view.getWorkSet().getRenderToSystemScale();
        }
        return 12.0;
    }

    /* Give annotations the default size of their type. */
    void resetSize(ObjectReference[] references) {
        if (currentDataSet == null) {
            return;
        }
        // References without an object are skipped; finishedChange runs even when none matched.
        for (ObjectReference reference : references) {
            SpatialInformationObject object = currentDataSet.getObject(reference);
            if (object != null) {
                Annotations.SIZE.setDouble(object, getDefaultSize(Annotations.getType(object)));
            }
        }
        finishedChange();
    }

    /* Move the selected texts to the text model of the current mode, keeping their size on screen. */
    private void convertSelectedTexts() {
        ViewDefinition view = manager.getViewDefinition();
        // Without a view system area there is no point size to convert by, so the texts stay in
        // their model.
        if (currentDataSet == null || view == null || !view.hasSystemArea()) {
            return;
        }
        // An unscaled size is in points: system units of a point as the view draws it
        double systemPerPoint = ParameterUnits.processDouble(1.0, ParameterUnits.TYPE_UNSCALED, "POINT", view);
        ArrayList<ObjectReference> converted = new ArrayList<ObjectReference>();
        for (SpatialInformationObject object : getSelectedObjects()) {
            int type = Annotations.getType(object);
            boolean scaled = ScaledTexts.hasType(type);
            // Skipped: anything that is not a text, and texts already in the model that matches
            // the current mode.
            if ((!scaled && !UnscaledTexts.hasType(type)) || scaled == scaledMode) {
                continue;
            }
            // The text moves by remove, copy and add, since the type decides its model; the copy
            // gets a new object id, so the old reference no longer finds anything.
            currentDataSet.removeObject(object);
            SpatialInformationObject copy = object.copy(true);
            copy.setObjectId(currentDataSet.getNextObjectId());
            double size = Annotations.SIZE.getDouble(copy, 12.0);
            // E.g. going to scaled mode, type 502 becomes 402 and a size of 12 points becomes 12
            // times systemPerPoint; going back divides again, so a round trip in one view keeps
            // the size.
            Annotations.TYPE.setInt(copy, scaledMode ? type - 100 : type + 100);
            Annotations.SIZE.setDouble(copy, scaledMode ? size * systemPerPoint : size / systemPerPoint);
            currentDataSet.addObject(copy);
            converted.add(new ObjectReference(AnnotationDataSet.getDataSetName(),
                    currentDataSet.getModel(copy).getId(), copy.getObjectId()));
        }
        if (!converted.isEmpty()) {
            // The selection keeps its references that still exist and appends the new ones, so
            // converted texts stay selected.
            ArrayList<ObjectReference> kept = new ArrayList<ObjectReference>();
            for (ObjectReference reference : selection) {
                if (currentDataSet.getObject(reference) != null) {
                    kept.add(reference);
                }
            }
            kept.addAll(converted);
            selection = kept.toArray(new ObjectReference[0]);
            repaint();
        }
    }

    /**
     * Outline the selected annotations of the current dataset.
     */
    @Override
    public void renderViewportOverlay(Graphics2D graphics, ViewDefinition view, TreeMap<String, Object> hints) {
        // Nothing is drawn without a current dataset or a selection.
        if (currentDataSet == null || selection.length == 0) {
            return;
        }
        // Stroke and color are saved here and restored at the end, so drawing after this overlay
        // keeps the graphics state it had.
        Stroke stroke = graphics.getStroke();
        Color color = graphics.getColor();
        // A 1-pixel dashed line, 4 on and 3 off.
        graphics.setStroke(new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1.0f,
                new float[]{4.0f, 3.0f}, 0.0f));
        graphics.setColor(Color.MAGENTA);
        for (SpatialInformationObject object : getSelectedObjects()) {
            Rectangle2D.Double bounds = renderer.getRenderBounds(currentDataSet, object);
            if (bounds != null) {
                // The outline is the same grown box that findObject tests, so it shows the area
                // where a click picks the annotation.
                graphics.draw(new Rectangle2D.Double(bounds.x - PICK_DISTANCE, bounds.y - PICK_DISTANCE,
                        bounds.width + 2 * PICK_DISTANCE, bounds.height + 2 * PICK_DISTANCE));
            }
        }
        graphics.setStroke(stroke);
        graphics.setColor(color);
    }
}
