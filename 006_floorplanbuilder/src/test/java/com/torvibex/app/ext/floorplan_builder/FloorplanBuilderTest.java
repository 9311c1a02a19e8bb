package com.torvibex.app.ext.floorplan_builder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvibex.app.framework.AppExtensionManager;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.legend.LegendSetup;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.render.graphics.ViewGraphics;
import com.torvibex.orbit.core.render.modifier.AttributeQuery;
import com.torvibex.orbit.core.render.modifier.Modifier;
import com.torvibex.orbit.core.render.modifier.ModifierSet;
import com.torvibex.orbit.core.render.ParameterContentType;
import com.torvibex.orbit.core.render.ParameterDescription;
import com.torvibex.orbit.core.render.renderer.PointRenderer;
import com.torvibex.orbit.core.render.symbol.Symbol;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.viewer.functions.PlacePointFunction3D;
import com.torvibex.tool.extension.ExtensionManager;

import java.awt.Color;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The floor plan builder in the program: its extension stays shut without its licence; behind
 * the check, with the side bar the extension builds, a room is drawn
 * as a new area from the corners placed in the 3D view, widened to a corner placed beside it,
 * and a door symbol is placed, each stored in the recordable model of the floor plan.
 */
class FloorplanBuilderTest {

    static final ModelDefinition ROOMS = new ModelDefinition(1, "Rooms", CoordinateModel.CM_2D, 5, ModelDefinition.AREA);
    static final ModelDefinition SYMBOLS = symbols();

    @TempDir
    Path dir;

    private FloorplanDesktop map;

    /** Points of symbols, the name of their symbol in the attribute Symbol.Name. */
    private static ModelDefinition symbols() {
        AttributeSetDefinition set = new AttributeSetDefinition(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, "Symbol");
        set.add(new AttributeDefinition("Name", null, 8, null));
        ModelDefinition model = new ModelDefinition(2, "Symbols", CoordinateModel.CM_2D, 1, ModelDefinition.POINT);
        model.addAttributeSet(set);
        return model;
    }

    /** A symbol of the floor plan library. */
    static Symbol symbol(String name) {
        return new Symbol(name, "VECTOR", null) {
            @Override
            public void render(ViewGraphics graphics, Color outlineColor, Color fillColor, HashMap<String, Object> hints) {
                graphics.setColor(outlineColor);
            }
        };
    }

    @BeforeEach
    void open() throws Exception {
        ExtensionManager.initialize();
        map = new FloorplanDesktop(dir, Model.create(ROOMS), Model.create(SYMBOLS));
    }

    @AfterEach
    void close() throws Exception {
        map.close();
    }

    /** The placing function the side bar has just started. */
    PlacePointFunction3D placing() {
        return (PlacePointFunction3D) map.manager.getActiveFunction();
    }

    /** Place a point in the view, as a click on the view does. */
    void place(PlacePointFunction3D function, double x, double y) {
        OPoint3D point = new OPoint3D(x, y, 0.0, false);
        function.getPointList().add(point);
        map.sideBar.pointPlaced(function, point);
    }

    static void assertXY(double x, double y, Coordinate c) {
        assertEquals(x, c.getX(), 1e-9);
        assertEquals(y, c.getY(), 1e-9);
    }

    @Test
    void aRoomIsDrawnWidenedAndGetsADoor() throws Exception {
        /* The extension is registered; without a licence for module 266 the program does not open it. */
        assertTrue(Arrays.asList(AppExtensionManager.getExtensionClassNames()).contains(FloorplanBuilderExtension.class.getName()));
        assertTrue(map.licenceRefusal.getMessage().contains("'266'"));
        assertNull(map.extensions.findExtension("floorplan_builder"));
        assertTrue(map.sideBarPanels.isEmpty());

        /* The corners of a room, placed until "Stop Object", become one area of the rooms. */
        map.record(ROOMS);
        map.sideBar.startCreateArea();
        PlacePointFunction3D function = placing();
        place(function, 20, 20);
        place(function, 80, 20);
        place(function, 80, 60);
        place(function, 20, 60);
        function.doFinishPlacing();
        assertEquals(1, map.dataSet.getModel(ROOMS.getId()).getObjectCount());
        ObjectWrapper room = map.desktop.getSelectedObjectList().get(0);
        SpatialInformationObject stored = map.dataSet.readObject(ROOMS.getId(), room.getObject().getObjectId());
        assertTrue(stored.getSpatialObject() instanceof SpatialArea);
        assertEquals(0, function.getPointCount());

        /* A corner placed below the room widens its lower wall to it; undo takes it back. */
        map.sideBar.startAdjustArea();
        place(placing(), 50, 5);
        Coordinate[] outline = map.dataSet.readObject(ROOMS.getId(), room.getObject().getObjectId()).getSpatialObject().listCoordinates();
        assertXY(20, 20, outline[0]);
        assertXY(50, 5, outline[1]);
        assertXY(80, 20, outline[2]);
        map.sideBar.getDataSetEditor().getUndoManager().undo();
        assertXY(80, 20, map.dataSet.readObject(ROOMS.getId(), room.getObject().getObjectId()).getSpatialObject().listCoordinates()[1]);

        /* A door chosen in the symbols tab is placed in the symbols, its name where the legend reads it. */
        linkSymbolName();
        map.record(SYMBOLS);
        map.sideBar.symbolSelected(null, symbol("door"));
        place(placing(), 50, 20);
        ObjectWrapper door = map.desktop.getSelectedObjectList().get(0);
        SpatialInformationObject placed = map.dataSet.readObject(SYMBOLS.getId(), door.getObject().getObjectId());
        assertXY(50, 20, placed.getSpatialObject().listCoordinates()[0]);
        assertEquals("door", placed.getAttributeSetAt(0).getRawObject(0));
    }

    /** Draw the symbols with the symbol named in their attribute Symbol.Name. */
    void linkSymbolName() throws Exception {
        Modifier name = Modifier.create(ParameterDescription.create("Symbol.Name", "The name of the symbol", 3,
                ParameterContentType.STRING, ""), "");
        name.setAttributeQuery(AttributeQuery.create("Symbol", "Name"));
        ModifierSet modifiers = new ModifierSet();
        modifiers.add(name);
        map.dataSet.setLegend(new Legend("Floor plan", false, new LegendSetup[] {
            new LegendSetup(SYMBOLS.getId(), new PointRenderer(), modifiers)}));
    }
}
