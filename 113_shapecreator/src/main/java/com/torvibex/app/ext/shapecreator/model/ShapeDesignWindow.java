package com.torvibex.app.ext.shapecreator.model;

import com.torvibex.app.ext.shapecreator.control.ControlPanel;
import com.torvibex.app.ext.shapecreator.manager.ShapeManager;
import com.torvibex.app.ext.shapecreator.overlay.ShapeMap2DOverlay;
import com.torvibex.detection.util.shape.ShapeParameters;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbitx.uif.datasetlist.DataSetItem;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;

/**
 * The design of a shape on the 2D map: the shape file opened there (white background, zoomed to
 * the shape) to be drawn or edited with the program's edit tools, then saved or dropped; and the
 * options of a shape (its direction line and anchor points, taken from the selected objects).
 */
public final class ShapeDesignWindow {

    /** The half size of the map around a new (empty) shape, in metres. */
    public static final double NEW_SHAPE_HALF_SIZE = 5.0;

    private final ControlPanel controlPanel;
    private File shapeFile;
    private String shapeName;
    private boolean newShape;
    private I_DataSet dataSet;
    private DataSetItem dataSetItem;
    private Color previousBackground;
    private ShapeMap2DOverlay overlay;

    /**
     * @param controlPanel the panel of the extension
     */
    public ShapeDesignWindow(ControlPanel controlPanel) {
        this.controlPanel = controlPanel;
    }

    /** @return the shape designed, or null */
    public File getShapeFile() {
        return shapeFile;
    }

    /** @return the name of the shape designed, or null */
    public String getShapeName() {
        return shapeName;
    }

    /** @return true while a shape is designed */
    public boolean isDesigning() {
        return dataSet != null;
    }

    /**
     * Make an empty shape file and open it to draw the shape.
     *
     * @param shapeFile the new shape file
     * @param name the name of the shape
     */
    public void createNewShape(File shapeFile, String name) {
        try {
            I_OrbitClient client = OrbitClientFactory.create();
            client.open();
            I_DataSet created = client.openDataSet(shapeFile.getPath());
            created.setModels(new Model[] {ShapeManager.createShapeModel()});
            created.save();
            client.closeDataSet(shapeFile.getPath());
            client.close();
        } catch (Exception e) {
            Message.printError("ShapeDesignWindow", e, "Error while create shape '" + shapeFile + "'");
            return;
        }
        open(shapeFile, name, true);
    }

    /** Open the selected shape to edit it. */
    public void editShape() {
        ShapeItem item = controlPanel.getShapeItem();
        if (item != null) {
            open(item.getShapeFile(), item.getShortName(), false);
        }
    }

    /* The shape on the map, the side bar showing the shape panel. */
    private void open(File file, String name, boolean isNew) {
        if (isDesigning()) {
            finishShape(false);
        }
        dataSet = controlPanel.openOrbitDataSet(file.getPath());
        if (dataSet == null) {
            return;
        }
        shapeFile = file;
        shapeName = name;
        newShape = isNew;
        show(dataSet);
        controlPanel.changeSideBarShape(true);
    }

    /**
     * End the design: save the shape (it must hold one area) or drop the changes (a new shape is
     * deleted), then show the shape in the list.
     *
     * @param save true to save
     */
    public void finishShape(boolean save) {
        if (!isDesigning()) {
            return;
        }
        try {
            if (save) {
                dataSet.save();
            }
        } catch (Exception e) {
            Message.printError("ShapeDesignWindow", e, "Error while save shape '" + shapeFile + "'");
        }
        hide();
        controlPanel.closeOrbitDataSet(shapeFile.getPath());
        dataSet = null;
        controlPanel.changeSideBarShape(false);
        if (save) {
            String problem = ShapeParameters.correctShape(shapeFile);
            if (problem != null) {
                MessageDialog.showWarningDialog(null, Settings.getLanguage("shape_creator.dialog.message",
                        "Structure shape is not correct : ") + "\n" + problem, ControlPanel.SHAPE_CREATOR_DIALOG_TITLE);
            }
            controlPanel.refreshComponents(shapeName);
        } else if (newShape) {
            controlPanel.deleteShape(shapeFile);
        } else {
            controlPanel.refreshComponents(shapeName);
        }
    }

    /** Show the selected shape with its direction and anchor points, the side bar showing the options. */
    public void setOptionsShape() {
        ShapeItem item = controlPanel.getShapeItem();
        if (item == null) {
            return;
        }
        shapeFile = item.getShapeFile();
        shapeName = item.getShortName();
        dataSet = controlPanel.openOrbitDataSet(shapeFile.getPath());
        if (dataSet == null) {
            return;
        }
        newShape = false;
        show(dataSet);
        if (overlay == null) {
            overlay = new ShapeMap2DOverlay(controlPanel.getViewportComponent2D());
        }
        refreshOptions();
        controlPanel.changeSideBarOptions(true);
    }

    /** Redraw the direction and anchor points of the shape. */
    public void refreshOptions() {
        if (overlay != null && shapeFile != null) {
            overlay.setObjects(ShapeManager.getDirectionLine(ShapeParameters.getExistingDirectionFile(shapeFile)),
                    ShapeManager.getAnchorpoints(ShapeParameters.getExistingAnchorpointFile(shapeFile)), controlPanel.getShapeItem() == null ? null
                            : controlPanel.getShapeItem().getCRS());
        }
    }

    /**
     * Take the selected line as the direction of the shape.
     *
     * @return null when set, else why not
     */
    public String setDirectionFromSelection() {
        ArrayList<SpatialInformationObject> lines = selected(SpatialLine.class);
        if (lines.size() != 1) {
            return Settings.getLanguage("shape_creator.options.select_line", "Select one line");
        }
        File file = ShapeParameters.getDirectionLocation(shapeFile.getParentFile(), shapeName);
        if (!ShapeManager.createDirectionFile(file, lines.get(0))) {
            return "Can't create direction file";
        }
        refreshOptions();
        return null;
    }

    /**
     * Take the selected points as the anchor points of the shape.
     *
     * @return null when set, else why not
     */
    public String setAnchorpointsFromSelection() {
        ArrayList<SpatialInformationObject> points = selected(SpatialPoint.class);
        if (points.isEmpty()) {
            return Settings.getLanguage("shape_creator.options.select_points", "Select one or more points");
        }
        File file = ShapeParameters.getAnchorpointLocation(shapeFile.getParentFile(), shapeName);
        if (!ShapeManager.createAnchorpointFile(file, points.toArray(new SpatialInformationObject[0]))) {
            return "Can't create anchorpoint file";
        }
        refreshOptions();
        return null;
    }

    /** Remove the direction of the shape. */
    public void removeDirection() {
        ShapeManager.deleteOptionFile(ShapeParameters.getExistingDirectionFile(shapeFile));
        refreshOptions();
    }

    /** Remove the anchor points of the shape. */
    public void removeAnchorpoints() {
        ShapeManager.deleteOptionFile(ShapeParameters.getExistingAnchorpointFile(shapeFile));
        refreshOptions();
    }

    /** End setting the options: the map and side bar as before, the shape shown again. */
    public void finishOptions() {
        if (overlay != null) {
            overlay.setObjects(null, null, null);
        }
        if (isDesigning()) {
            hide();
            controlPanel.closeOrbitDataSet(shapeFile.getPath());
            dataSet = null;
        }
        controlPanel.changeSideBarOptions(false);
        controlPanel.refreshShape();
    }

    /* The selected objects of a spatial type. */
    private ArrayList<SpatialInformationObject> selected(Class<?> type) {
        ArrayList<SpatialInformationObject> objects = new ArrayList<SpatialInformationObject>();
        for (ObjectWrapper wrapper : controlPanel.getSelectedObjectList().list()) {
            if (type.isInstance(wrapper.getObject().getSpatialObject())) {
                objects.add(wrapper.getObject());
            }
        }
        return objects;
    }

    /* The shape in the dataset list, the map white and zoomed on it. */
    private void show(I_DataSet shape) {
        dataSetItem = controlPanel.getDataSetList().find(shape);
        if (dataSetItem == null) {
            dataSetItem = new DataSetItem(controlPanel.getDataSetList(), shape, null);
            controlPanel.getDataSetList().add(dataSetItem);
        }
        dataSetItem.setVisible(true);
        dataSetItem.setSelectable(true);
        previousBackground = ShapeManager.setBackgroundColor(controlPanel, Color.white);
        SpatialBounds bounds = new SpatialBounds();
        try {
            Model model = shape.getModel(1L);
            for (int i = 0; model != null && i < model.getObjectCount(); i++) {
                bounds.add(model.getObject(i).getSpatialObjectBounds());
            }
        } catch (Exception e) {
            Message.printError("ShapeDesignWindow", e, "Error while read the shape bounds");
        }
        double half = bounds.isValid() ? 0.75 * Math.max(bounds.getSizeX(), bounds.getSizeY()) : NEW_SHAPE_HALF_SIZE;
        double cx = bounds.isValid() ? 0.5 * (bounds.getMinX() + bounds.getMaxX()) : 0.0;
        double cy = bounds.isValid() ? 0.5 * (bounds.getMinY() + bounds.getMaxY()) : 0.0;
        I_ViewportComponent map = controlPanel.getViewportComponent2D();
        ViewDefinition view = map.getViewport().getViewDefinition();
        view.setBoxSystemArea(cx - half, cy - half, cx + half, cy + half, 0.0);
        map.getViewport().setViewDefinition(view);
        map.render();
    }

    /* The shape out of the dataset list, the map background as before. */
    private void hide() {
        if (dataSetItem != null) {
            controlPanel.getDataSetList().remove(dataSetItem);
            dataSetItem = null;
        }
        if (previousBackground != null) {
            ShapeManager.setBackgroundColor(controlPanel, previousBackground);
            previousBackground = null;
        }
    }
}
