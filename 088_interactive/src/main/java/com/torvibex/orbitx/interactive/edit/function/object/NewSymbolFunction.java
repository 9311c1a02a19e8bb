package com.torvibex.orbitx.interactive.edit.function.object;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.render.modifier.Modifier;
import com.torvibex.orbit.core.render.style.SymbolStyle;
import com.torvibex.orbit.core.render.symbol.SymbolLibraryManager;
import com.torvibex.orbit.core.render.symbol.SymbolLibraryWrapper;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.interactive.edit.function.EditFunctionContext;
import com.torvibex.orbitx.interactive.edit.function.InteractiveEditFunction;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

/**
 * Places symbols: the user picks a symbol of the library the chosen model is drawn with, then
 * each click makes a point object of that model there, its symbol attribute set to the symbol.
 * While a construction line is selected, the symbols are turned to it (when their orientation
 * comes from an attribute).
 */
public final class NewSymbolFunction extends InteractiveEditFunction {

    private final Window parent;
    private String symbolName;
    private boolean alignToConstructionLine;

    /**
     * @param context the context of the function
     * @param parent  the window the symbol choice is shown over (may be null)
     */
    public NewSymbolFunction(EditFunctionContext context, Window parent) {
        super(context, "NewSymbol", "symbol.new", "New symbol", "Place symbols of the chosen model", false, null);
        this.parent = parent;
    }

    /** @return true if the model is drawn with symbols of a library */
    public boolean hasLibraryModifier(I_DataSet dataSet, ModelDefinition model) {
        return findSymbolModifier(dataSet, model, SymbolStyle._LIBRARY.getName()) != null;
    }

    /** @return true if the symbol of the model comes straight from an attribute */
    public boolean hasDirectLinkChoiceModifier(I_DataSet dataSet, ModelDefinition model) {
        return directLink(dataSet, model, SymbolStyle._NAME.getName()) != null;
    }

    /** @return the symbol modifier of a parameter linked straight to an attribute, or null */
    private static Modifier directLink(I_DataSet dataSet, ModelDefinition model, String parameter) {
        Modifier m = findSymbolModifier(dataSet, model, parameter);
        return m != null && m.isDirectLink() && m.getFirstQueryAttributeName() != null ? m : null;
    }

    /** Follow whether a construction line is selected: new symbols are then turned to it. */
    public void updateCLnState() {
        alignToConstructionLine = constructionLine() != null;
    }

    /** Ask the symbol, then become the active function. */
    @Override
    protected void start() {
        if (!isActive()) {
            Object[] target = recordable();
            if (target == null) {
                return;
            }
            String chosen = chooseSymbol((I_DataSet) target[0], (ModelDefinition) target[1]);
            if (chosen == null) {
                return;
            }
            symbolName = chosen;
        }
        super.start();
    }

    /** @return the symbol chosen from the library of a model, or null when cancelled */
    private String chooseSymbol(I_DataSet dataSet, ModelDefinition model) {
        Modifier library = findSymbolModifier(dataSet, model, SymbolStyle._LIBRARY.getName());
        String libraryName = library == null ? null : (String) library.getDefaultPValue(SymbolStyle._LIBRARY);
        List<String> names = new ArrayList<String>();
        try {
            SymbolLibraryWrapper wrapper = libraryName == null ? SymbolLibraryManager.getDefaultLibrary()
                    : SymbolLibraryManager.findLibrary(libraryName);
            if (wrapper != null) {
                for (String name : wrapper.getLibrary().getSymbolNames()) {
                    names.add(name);
                }
            }
        } catch (Exception e) {
            Message.printError(getName(), e, "Error while reading symbol library " + libraryName);
        }
        if (names.isEmpty()) {
            Message.printWarning(getName(), "No symbols in library " + libraryName);
            return null;
        }
        Object chosen = JOptionPane.showInputDialog(parent,
                Settings.getLanguage("interactive.editeditor.symbol.new.choose", "Symbol"),
                getStartAction().getLabel(), JOptionPane.QUESTION_MESSAGE, null, names.toArray(),
                symbolName != null && names.contains(symbolName) ? symbolName : names.get(0));
        return chosen == null ? null : chosen.toString();
    }

    @Override
    protected void clicked(Point2D.Double point, MouseEvent e) throws Exception {
        Object[] target = recordable();
        if (target == null || symbolName == null) {
            return;
        }
        I_DataSet dataSet = (I_DataSet) target[0];
        ModelDefinition model = (ModelDefinition) target[1];
        Coordinate c = toDataSet(dataSet, point.x, point.y, model.getCoordinateModel().createXY(point.x, point.y));
        ObjectWrapper symbol = newObject(dataSet, model, SpatialPoint.create(model.getCoordinateModel(), c), null, null);
        Modifier name = directLink(dataSet, model, SymbolStyle._NAME.getName());
        if (name != null) {
            setAttribute(model, symbol.getObject(), name.getAttributeQuery().getAttributeSetName(),
                    name.getFirstQueryAttributeName(), symbolName);
        }
        OLine2D line = alignToConstructionLine ? constructionLine() : null;
        Modifier orientation = directLink(dataSet, model, SymbolStyle._ORIENTATION.getName());
        if (line != null && orientation != null) {
            setAttribute(model, symbol.getObject(), orientation.getAttributeQuery().getAttributeSetName(),
                    orientation.getFirstQueryAttributeName(), Modifier.fromStandardUnit(line.getAngle(), orientation.getValueUnit()));
        }
        List<ObjectWrapper> made = new ArrayList<ObjectWrapper>();
        made.add(symbol);
        addObjects("New symbol", made);
    }

    @Override
    protected void paint(Graphics2D g, AffineTransform toRender) {
        if (mouse != null) {
            drawMark(g, toRender, mouse.x, mouse.y);
        }
    }
}
