package com.torvibex.app.ext.floorplan_builder;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.legend.LegendSetup;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.AttributeTypes;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.modifier.Modifier;
import com.torvibex.orbit.core.render.renderer.PointRenderer;
import com.torvibex.orbit.core.render.symbol.Symbol;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.datasetlist.ModelItem;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewer.functions.PlacePointFunction3D;
import com.torvibex.tool.message.Message;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.util.Collections;

/**
 * Places the symbol chosen in the symbols tab of the side bar (a door, a window, a stair) in
 * the floor plan: choosing a symbol starts placing, and each point placed in the 3D view becomes
 * a point object of the recordable model there. The name of the symbol goes into the attribute
 * the legend of the model draws its symbol name from, so the object shows the chosen symbol.
 */
final class FunctionPlaceSymbol {

    /** Placing mode of the side bar for this function. */
    static final int PLACE_MODE = 21;

    /** The legend parameter holding the symbol name of point objects. */
    private static final String SYMBOL_NAME_PARAMETER = "Symbol.Name";

    /** Half the size of the placing mark, in pixels. */
    private static final int MARK = 8;

    private final UIFDesktop desktop;
    private final FloorplanBuilderSideBar sideBar;
    private Symbol symbol;

    /**
     * @param desktop The UIF desktop, whose recordable model gets the symbols.
     * @param sideBar The side bar placing the points.
     */
    FunctionPlaceSymbol(UIFDesktop desktop, FloorplanBuilderSideBar sideBar) {
        this.desktop = desktop;
        this.sideBar = sideBar;
    }

    /**
     * Chooses the symbol placed from now on and starts placing it.
     *
     * @param symbol The symbol, or null to place none.
     */
    void setSymbol(Symbol symbol) {
        this.symbol = symbol;
        if (symbol == null) {
            return;
        }
        if (sideBar.getViewer3D() == null) {
            Message.printWarning("FunctionPlaceSymbol", "Not in 3D mode");
            return;
        }
        PlacePointFunction3D function = sideBar.startPlacement(PLACE_MODE, true);
        function.setMode(PlacePointFunction3D.MODE_MULTIPLE);
        function.setDrawPoints(false);
        function.setDrawMoveLines(false);
        function.doStart();
        Message.print("FunctionPlaceSymbol", "Placing symbol " + symbol.getName());
    }

    /**
     * Places the chosen symbol at the point placed last.
     *
     * @param function The placing function.
     */
    void handlePointPlaced(PlacePointFunction3D function) {
        if (symbol == null || function.getPointCount() == 0) {
            return;
        }
        ModelItem recordable = desktop.getDataSetList().getRecordable();
        if (recordable == null) {
            Message.printWarning("FunctionPlaceSymbol", "No recordable dataset");
            return;
        }
        I_DataSet dataSet = recordable.getDataSet();
        ModelDefinition model = recordable.getModel();
        if (model.getSpatialGeometry() != ModelDefinition.POINT) {
            Message.printWarning("FunctionPlaceSymbol", "The recordable model '" + model.getName() + "' holds no points");
            return;
        }
        try {
            Coordinate c = FunctionCreateNewArea2.toDataSet(sideBar.getDataSetEditor(), dataSet, model,
                    Collections.singletonList(function.getPoint(function.getPointCount() - 1)))[0];
            SpatialInformationObject object = new SpatialInformationObject(0L, SpatialPoint.create(model.getCoordinateModel(), c), null);
            if (!setSymbolName(dataSet, model, object)) {
                Message.printWarning("FunctionPlaceSymbol", "The legend of model '" + model.getName()
                        + "' takes no symbol name from an attribute: symbol " + symbol.getName() + " is not kept");
            }
            sideBar.getDataSetEditor().getObjectChangeManager().addObject(new ObjectWrapper(dataSet, model, object));
        } catch (Exception e) {
            Message.printError("FunctionPlaceSymbol", e, "Error while placing symbol " + symbol.getName());
        }
    }

    /**
     * Writes the symbol name into the attribute the legend of the model links its symbol name to.
     *
     * @return True when the legend links the symbol name to an attribute that takes the name.
     */
    private boolean setSymbolName(I_DataSet dataSet, ModelDefinition model, SpatialInformationObject object) throws Exception {
        Legend legend = dataSet.getLegend();
        LegendSetup setup = legend == null ? null : legend.getForModel(model.getId());
        if (setup == null || !(setup.getRenderer() instanceof PointRenderer)) {
            return false;
        }
        Modifier name = setup.getModifierSet().find(SYMBOL_NAME_PARAMETER, null);
        if (name == null || !name.isDirectLink() || name.getFirstQueryAttributeName() == null) {
            return false;
        }
        AttributeSetDefinition definition = model.findAttributeSet(name.getAttributeQuery().getAttributeSetName());
        int index = definition == null ? -1 : definition.indexOf(name.getFirstQueryAttributeName());
        if (index < 0) {
            return false;
        }
        Object value = AttributeTypes.checkValue(definition.get(index), symbol.getName());
        if (value == null) {
            return false;
        }
        AttributeSet set = AttributeSet.createDefault(definition, 0);
        set.setObject(definition, index, value);
        object.addAttributeSet(set);
        return true;
    }

    /**
     * Draws the placing mark at the mouse position and at the symbols placed since placing started.
     *
     * @param g2 The graphics of the view overlay.
     * @param view The view drawn.
     * @param function The placing function.
     * @param cursorPosition The mouse position in the view, or null when the mouse is outside.
     */
    static void renderPreview(Graphics2D g2, ViewDefinition view, PlacePointFunction3D function, Point cursorPosition) {
        Graphics2D g = (Graphics2D) g2.create();
        try {
            g.setColor(Color.ORANGE);
            g.setStroke(new BasicStroke(2.0f));
            if (function != null) {
                ViewProjection projection = view.getProjection();
                OPoint3D pixel = OPoint3D.create();
                for (OPoint3D placed : function.getPointList()) {
                    if (projection.worldToPixel(placed, pixel)) {
                        g.drawRect((int) Math.round(pixel.getX()) - MARK / 2, (int) Math.round(pixel.getY()) - MARK / 2, MARK, MARK);
                    }
                }
            }
            if (cursorPosition != null) {
                g.drawRect(cursorPosition.x - MARK, cursorPosition.y - MARK, 2 * MARK, 2 * MARK);
                g.drawLine(cursorPosition.x - MARK, cursorPosition.y, cursorPosition.x + MARK, cursorPosition.y);
                g.drawLine(cursorPosition.x, cursorPosition.y - MARK, cursorPosition.x, cursorPosition.y + MARK);
            }
        } finally {
            g.dispose();
        }
    }

}
