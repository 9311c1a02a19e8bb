package com.torvibex.orbitx.interactive.edit.function;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbitx.interactive.edit.function.EditGeometry.Part;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.legend.LegendSetup;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.model.definition.AttributeTypes;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbitx.interactive.construction.function.ConstructionFunctionGroup;
import com.torvibex.orbitx.interactive.construction.util.ConstructionLineUtil;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.render.modifier.Modifier;
import com.torvibex.orbit.core.render.renderer.PointRenderer;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.dataseteditor.DataSetEditor;
import com.torvibex.orbitx.uif.dataseteditor.transaction.CommitResult;
import com.torvibex.orbitx.uif.dataseteditor.transaction.NewObject;
import com.torvibex.orbitx.uif.dataseteditor.transaction.Transaction;
import com.torvibex.orbitx.uif.dataseteditor.transaction.UpdateObject;
import com.torvibex.orbitx.uif.objectinspector.function.EditACFunctionGroup;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.viewport.AbstractFunction;
import com.torvibex.orbitx.uif.viewport.TransformManager;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionGroup;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.message.Message;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;

/**
 * Base of the edit functions: the start action and its button, running an edit with the busy
 * cursor, and the geometry work the functions share. Objects are edited in the coordinates of
 * their datasets; positions on the map are in the system coordinates of the view and are
 * converted before they are stored.
 */
public abstract class AbstractEditFunction extends AbstractFunction implements ToolAction.Listener {

    /** The context of the function. */
    protected final EditFunctionContext context;

    private final String name;
    private final ToolAction startAction;
    private final boolean toggle;
    private AbstractButton button;

    /**
     * @param context the context of the function
     * @param name    the name of the function
     * @param id      the language key of the action (below interactive.editeditor.)
     * @param label   the default label
     * @param toolTip the default tool tip
     * @param toggle  true for a toggle button that shows whether the function is active
     */
    protected AbstractEditFunction(EditFunctionContext context, String name, String id, String label, String toolTip,
            boolean toggle) {
        this.context = context;
        this.name = name;
        this.toggle = toggle;
        this.startAction = ToolActionFactory.create("objecteditor_" + id.replace('.', '_'), "interactive.editeditor." + id,
                label, toolTip, this);
        if (context.getManager() != null) {
            context.getManager().getKeyboardManager().add(startAction);
        }
    }

    /** @return the action that starts the function */
    public final ToolAction getStartAction() {
        return startAction;
    }

    /** @return the action that starts the function */
    @Override
    public final ToolAction getAction() {
        return startAction;
    }

    /** @return the button of the function: a toggle button for toggle functions (made once) */
    public AbstractButton getButton() {
        if (button == null) {
            button = toggle ? startAction.createToggleButton(false, false, true, true) : startAction.createButton(false, true, true);
        }
        return button;
    }

    /** Show in the toggle button whether the function is active. */
    protected final void showSelected(boolean selected) {
        if (toggle && button != null) {
            button.setSelected(selected);
        }
    }

    @Override
    public final ViewportFunctionGroup getGroup() {
        return context;
    }

    @Override
    public final String getName() {
        return name;
    }

    /** Enable or disable the action; a disabled active function hands over to the default function. */
    @Override
    public void setEnabled(boolean enabled) {
        startAction.setEnabled(enabled);
        if (!enabled && isActive()) {
            context.getManager().setActiveFunction(null);
        }
    }

    @Override
    public final void actionPerformed(ToolAction action) {
        if (action == startAction && startAction.isEnabled()) {
            start();
        }
    }

    /** Start the function: do the edit, or become the active function. */
    protected abstract void start();

    /** An edit run by {@link #runEdit(Edit)}. */
    protected interface Edit {
        /** Do the edit. @throws Exception on error */
        void run() throws Exception;
    }

    /** Run an edit with the busy cursor; a failure is logged and shown. */
    protected final void runEdit(Edit edit) {
        try {
            CursorManager.setBusyCursor();
            edit.run();
        } catch (Exception e) {
            Message.printError(name, e, "Error while editing");
            MessageDialog.showWarningDialog(null, startAction.getLabel() + ": " + e.getMessage(), "Warning");
        } finally {
            CursorManager.clearBusyCursor();
        }
    }

    // ----- Selection and transactions -----

    /** @return the dataset editor */
    protected final DataSetEditor editor() {
        return context.getDataSetEditor();
    }

    /** @return the selected objects */
    protected final ObjectWrapper[] selection() {
        ObjectWrapper[] wrappers = context.getObjectWrappers();
        return wrappers == null ? new ObjectWrapper[0] : wrappers;
    }

    /** @return {dataset, model} of the model new objects are made in, or null when none is chosen */
    protected final Object[] recordable() {
        ItemHolder holder = context.getSelectedNewObjectProps();
        return holder == null ? null : (Object[]) holder.getObject();
    }

    /** Start a transaction on the selected objects. */
    protected final Transaction transaction(String description) throws Exception {
        return new Transaction(editor(), description);
    }

    /**
     * Commit a transaction, cancelling it on failure.
     *
     * @return the result
     * @throws Exception when the commit fails
     */
    protected static CommitResult commit(Transaction transaction) throws Exception {
        try {
            return transaction.commit();
        } catch (Exception e) {
            transaction.cancel();
            throw e;
        }
    }

    /** An edit of the parts of one object. */
    protected interface PartsEdit {
        /**
         * @param wrapper the object
         * @param parts   its parts, in the coordinates of its dataset (may be changed)
         * @return the new parts, or null to leave the object as it is
         * @throws Exception on error
         */
        List<Part> edit(ObjectWrapper wrapper, List<Part> parts) throws Exception;
    }

    /**
     * Edit the parts of the selected objects in one transaction.
     *
     * @param description the description of the change (for undo)
     * @param edit        the edit, called for each selected object with its parts in the
     *                    coordinates of its dataset
     * @return the result of the commit
     * @throws Exception on error, also when an edit leaves an object without geometry
     */
    protected final CommitResult editSelection(String description, PartsEdit edit) throws Exception {
        return editSelection(description, edit, false, false);
    }

    /**
     * Edit the parts of the selected objects in one transaction.
     *
     * @param description the description of the change (for undo)
     * @param edit        the edit, called for each selected object
     * @param inView      true to give the edit the parts in the coordinates of the view (its
     *                    result is converted back), false for those of the dataset
     * @param deleteEmpty true to delete an object the edit leaves without geometry, false to fail
     * @return the result of the commit
     * @throws Exception on error
     */
    protected final CommitResult editSelection(String description, PartsEdit edit, boolean inView, boolean deleteEmpty)
            throws Exception {
        ObjectWrapper[] wrappers = selection();
        Transaction transaction = new Transaction(editor(), description, wrappers);
        try {
            for (int i = 0; i < wrappers.length; i++) {
                UpdateObject updateObject = transaction.getUpdateList().get(i);
                SpatialObject geometry = updateObject.getReadOnlyObject().getSpatialObject();
                if (geometry == null) {
                    continue;
                }
                List<Part> parts = edit.edit(wrappers[i], EditGeometry.partsOf(inView ? viewGeometry(wrappers[i]) : geometry));
                if (parts == null) {
                    continue;
                }
                SpatialObject built = EditGeometry.build(geometry, geometry.getCoordinateModel(),
                        inView ? toDataSet(wrappers[i].getDataSet(), parts) : parts);
                if (built != null) {
                    setGeometry(updateObject, built);
                } else if (deleteEmpty) {
                    updateObject.setDeleted();
                } else {
                    throw new IllegalStateException("The edit would leave an object without geometry");
                }
            }
        } catch (Exception e) {
            transaction.cancel();
            throw e;
        }
        return commit(transaction);
    }

    /**
     * Edit the parts of one selected object.
     *
     * @see #editSelection(String, PartsEdit)
     */
    protected final CommitResult editObject(String description, ObjectWrapper target, PartsEdit edit) throws Exception {
        return editSelection(description, (wrapper, parts) -> wrapper.same(target) ? edit.edit(wrapper, parts) : null);
    }

    /** How an object is cut into pieces. */
    protected interface Cutter {
        /**
         * @param geometry the geometry of the object
         * @param parts    its parts
         * @return the pieces, each a list of parts (fewer than two leaves the object as it is)
         * @throws Exception on error
         */
        List<List<Part>> cut(SpatialObject geometry, List<Part> parts) throws Exception;
    }

    /**
     * Cut the selected objects into pieces: the first piece stays the object, the others become
     * new objects of the same model with the same attributes, added to the selection.
     *
     * @param description the description of the change
     * @param inView      true to cut in the coordinates of the view, false in those of the dataset
     * @param cutter      the cutter
     * @throws Exception on error
     */
    protected final void cutSelection(String description, boolean inView, Cutter cutter) throws Exception {
        ObjectWrapper[] wrappers = selection();
        Transaction transaction = new Transaction(editor(), description, wrappers);
        try {
            for (int i = 0; i < wrappers.length; i++) {
                UpdateObject updateObject = transaction.getUpdateList().get(i);
                SpatialInformationObject object = updateObject.getReadOnlyObject();
                SpatialObject geometry = object.getSpatialObject();
                if (geometry == null) {
                    continue;
                }
                SpatialObject cutGeometry = inView ? viewGeometry(wrappers[i]) : geometry;
                List<List<Part>> pieces = cutter.cut(cutGeometry, EditGeometry.partsOf(cutGeometry));
                if (pieces.size() < 2) {
                    continue;
                }
                for (int p = 0; p < pieces.size(); p++) {
                    List<Part> parts = inView ? toDataSet(wrappers[i].getDataSet(), pieces.get(p)) : pieces.get(p);
                    SpatialObject piece = EditGeometry.build(geometry, geometry.getCoordinateModel(), parts);
                    if (piece == null) {
                        continue;
                    }
                    if (p == 0) {
                        setGeometry(updateObject, piece);
                    } else {
                        SpatialInformationObject copy = object.copy(true);
                        copy.setObjectId(0L);
                        copy.setSpatialObject(piece);
                        transaction.getNewList().add(new NewObject(new ObjectWrapper(wrappers[i].getDataSet(),
                                wrappers[i].getModelDefinition(), copy)));
                    }
                }
            }
        } catch (Exception e) {
            transaction.cancel();
            throw e;
        }
        CommitResult result = commit(transaction);
        if (result.getNewObjects() != null && result.getNewObjects().length > 0) {
            editor().getSelectedObjects().add(result.getNewObjects());
        }
    }

    /** Replace the geometry of an object of a transaction. */
    protected static void setGeometry(UpdateObject updateObject, SpatialObject geometry) {
        updateObject.getUpdateableObject().setSpatialObject(geometry);
        updateObject.setUpdated();
    }

    /**
     * Make a new object for a model from a geometry, taking the attributes of a source object
     * by set name. The default functions of the model are applied.
     *
     * @param dataSet     the dataset of the new object
     * @param model       the model of the new object
     * @param geometry    the geometry (in the coordinates of the dataset)
     * @param source      the object the attributes come from (may be null)
     * @param sourceModel the model of the source object (may be null)
     * @return the new object
     * @throws Exception on error
     */
    protected final ObjectWrapper newObject(I_DataSet dataSet, ModelDefinition model, SpatialObject geometry,
            SpatialInformationObject source, ModelDefinition sourceModel) throws Exception {
        SpatialObject own = geometry.copy();
        own.changeCoordinateModel(model.getCoordinateModel());
        SpatialInformationObject object = new SpatialInformationObject(0L, own, null);
        if (source != null && sourceModel != null) {
            for (int j = 0; j < source.getAttributeSetCount(); j++) {
                AttributeSet set = source.getAttributeSetAt(j);
                AttributeSetDefinition from = sourceModel.findAttributeSetId(set.getSetDefinitionId());
                AttributeSetDefinition to = from == null ? null : model.findAttributeSet(from.getName());
                if (to != null) {
                    AttributeSet copy = AttributeSet.createDefault(to, set.getSetId());
                    AttributeSet.convert(to, copy, source, from, set, true, false);
                    object.addAttributeSet(copy);
                }
            }
        }
        ObjectWrapper wrapper = new ObjectWrapper(dataSet, model, object);
        EditACFunctionGroup.customize(context.getManager(), wrapper);
        return wrapper;
    }

    /**
     * Make a new object for a model from parts in the coordinates of the view.
     *
     * @param dataSet     the dataset of the new object
     * @param model       the model of the new object (its geometry decides the kind)
     * @param viewParts   the parts, in the coordinates of the view
     * @param source      the object the attributes come from (may be null)
     * @param sourceModel the model of the source object (may be null)
     * @return the new object, or null when the parts are too small for the kind
     * @throws Exception on error
     */
    protected final ObjectWrapper newObjectFromView(I_DataSet dataSet, ModelDefinition model, List<Part> viewParts,
            SpatialInformationObject source, ModelDefinition sourceModel) throws Exception {
        SpatialObject geometry = EditGeometry.build(EditGeometry.kindOf(model.getSpatialGeometry()),
                model.getCoordinateModel(), toDataSet(dataSet, viewParts));
        return geometry == null ? null : newObject(dataSet, model, geometry, source, sourceModel);
    }

    /**
     * Add new objects in one transaction and make them the selection.
     *
     * @return the result of the commit, or null when there is nothing to add
     * @throws Exception on error
     */
    protected final CommitResult addObjects(String description, List<ObjectWrapper> objects) throws Exception {
        if (objects.isEmpty()) {
            Message.printWarning(name, "Nothing to add");
            return null;
        }
        Transaction transaction = new Transaction(editor(), description, new ObjectWrapper[0]);
        for (ObjectWrapper object : objects) {
            transaction.getNewList().add(new NewObject(object));
        }
        CommitResult result = commit(transaction);
        if (result.getNewObjects() != null) {
            editor().getSelectedObjects().replace(result.getNewObjects());
        }
        return result;
    }

    // ----- Coordinates -----

    /** @return the transform manager */
    protected final TransformManager transforms() {
        return editor().getTransformManager();
    }

    /** @return the geometry of an object in the coordinates of the view */
    protected final SpatialObject viewGeometry(ObjectWrapper wrapper) {
        SpatialInformationObject object = transforms().getViewObject(wrapper);
        return object == null ? null : object.getSpatialObject();
    }

    /**
     * Convert parts in the coordinates of the view to the coordinates of a dataset.
     *
     * @throws IllegalStateException when a coordinate cannot be converted
     */
    protected final List<Part> toDataSet(I_DataSet dataSet, List<Part> parts) {
        List<Part> result = new ArrayList<Part>(parts.size());
        for (Part part : parts) {
            Coordinate[] converted = transforms().getDataSetCoordinates(dataSet, part.coordinates.toArray(new Coordinate[0]));
            Part copy = new Part(part.closed);
            for (Coordinate c : converted) {
                if (c == null) {
                    throw new IllegalStateException("A position cannot be placed in the coordinate system of the dataset");
                }
                copy.coordinates.add(c);
            }
            result.add(copy);
        }
        return result;
    }

    /**
     * Convert a position of the view to the coordinates of a dataset.
     *
     * @param like a coordinate giving the model and the Z of the result
     * @throws IllegalStateException when the position cannot be converted
     */
    protected final Coordinate toDataSet(I_DataSet dataSet, double x, double y, Coordinate like) {
        Coordinate c = like.copy();
        c.setX(x);
        c.setY(y);
        Coordinate converted = transforms().getDataSetCoordinates(dataSet, new Coordinate[] {c})[0];
        if (converted == null) {
            throw new IllegalStateException("A position cannot be placed in the coordinate system of the dataset");
        }
        if (converted != c) {
            Coordinate result = like.copy();
            result.setX(converted.getX());
            result.setY(converted.getY());
            return result;
        }
        return c;
    }

    /** @return true if objects of a dataset need no conversion to the view */
    protected final boolean sameCoordinates(I_DataSet dataSet) {
        Coordinate[] probe = {CoordinateModel.CM_2D.createXY(0, 0)};
        return transforms().getDataSetCoordinates(dataSet, probe) == probe;
    }

    /**
     * Transform an object with an affine transform of the view.
     *
     * @param wrapper   the object
     * @param transform the transform (system coordinates of the view)
     * @return the transformed geometry in the coordinates of its dataset
     */
    protected final SpatialObject transformed(ObjectWrapper wrapper, AffineTransform transform) {
        SpatialObject original = wrapper.getObject().getSpatialObject();
        if (sameCoordinates(wrapper.getDataSet()) && !(original instanceof SpatialPoint)) {
            SPath path = original.getPath().copy(true);
            path.transformAffine(transform);
            return EditGeometry.withPath(original, path);
        }
        List<Part> parts = EditGeometry.partsOf(viewGeometry(wrapper));
        for (Part part : parts) {
            for (int i = 0; i < part.coordinates.size(); i++) {
                Coordinate c = part.coordinates.get(i).copy();
                Point2D p = transform.transform(new Point2D.Double(c.getX(), c.getY()), null);
                c.setX(p.getX());
                c.setY(p.getY());
                part.coordinates.set(i, c);
            }
        }
        return EditGeometry.build(original, original.getCoordinateModel(), toDataSet(wrapper.getDataSet(), parts));
    }

    /**
     * Transform the selected objects with an affine transform of the view, in one transaction.
     *
     * @return the result of the commit
     * @throws Exception on error
     */
    protected final CommitResult transformSelection(String description, AffineTransform transform) throws Exception {
        ObjectWrapper[] wrappers = selection();
        Transaction transaction = new Transaction(editor(), description, wrappers);
        try {
            for (int i = 0; i < wrappers.length; i++) {
                if (wrappers[i].getObject().hasSpatialObject()) {
                    setGeometry(transaction.getUpdateList().get(i), transformed(wrappers[i], transform));
                }
            }
        } catch (Exception e) {
            transaction.cancel();
            throw e;
        }
        return commit(transaction);
    }

    /** @return the extent of the selected objects in the view, or null when nothing is selected */
    protected final SpatialBounds selectionBounds() {
        return context.getSelectedObjectsGroup().getBounds();
    }

    /** @return the selected construction line, or null when none is selected */
    protected final OLine2D constructionLine() {
        ViewportFunctionGroup group = editor().getFunctionManager().findFunctionGroup(ConstructionFunctionGroup.NAME);
        if (!(group instanceof ConstructionFunctionGroup)) {
            return null;
        }
        SpatialInformationObject line = ((ConstructionFunctionGroup) group).getSIOSelectedLine();
        return line == null ? null : ConstructionLineUtil.toLine(line);
    }

    /**
     * Set an attribute of an object, converted to the type of the attribute. A missing attribute
     * set of the object is added with default values.
     *
     * @return true if the attribute exists and the value fits it
     */
    protected static boolean setAttribute(ModelDefinition model, SpatialInformationObject object, String setName,
            String attributeName, Object value) {
        AttributeSetDefinition definition = model.findAttributeSet(setName);
        int index = definition == null ? -1 : definition.indexOf(attributeName);
        if (index < 0) {
            return false;
        }
        Object converted = AttributeTypes.checkValue(definition.get(index), value);
        if (converted == null) {
            return false;
        }
        AttributeSet set = null;
        for (int i = 0; i < object.getAttributeSetCount() && set == null; i++) {
            if (object.getAttributeSetAt(i).getSetDefinitionId() == definition.getId()) {
                set = object.getAttributeSetAt(i);
            }
        }
        if (set == null) {
            set = AttributeSet.createDefault(definition, 0);
            object.addAttributeSet(set);
        }
        set.setObject(definition, index, converted);
        return true;
    }

    // ----- Symbols -----

    /**
     * Find a modifier of the point symbols of a model in the legend of its dataset.
     *
     * @param dataSet       the dataset
     * @param model         the model
     * @param parameterName the parameter, for instance Library, Name or Orientation
     * @return the modifier, or null when the model is not drawn with a point symbol having it
     */
    protected static Modifier findSymbolModifier(I_DataSet dataSet, ModelDefinition model, String parameterName) {
        if (dataSet == null || model == null) {
            return null;
        }
        try {
            Legend legend = dataSet.getLegend();
            LegendSetup setup = legend == null ? null : legend.getForModel(model.getId());
            if (setup == null || !(setup.getRenderer() instanceof PointRenderer)) {
                return null;
            }
            return setup.getModifierSet().find("Symbol." + parameterName, null);
        } catch (Exception e) {
            Message.printError("AbstractEditFunction", e, "Error while reading the legend of " + dataSet.getDataSetName());
            return null;
        }
    }
}
