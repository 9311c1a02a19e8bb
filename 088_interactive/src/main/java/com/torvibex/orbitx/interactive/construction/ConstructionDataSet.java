/*
 * Keeps the construction geometry of an editing session in three models, one each for points,
 * lines and circles, plus one legend. It reads and writes them as an OVF file named through
 * setFileName, and load and save both need that name first. Callers add objects through
 * createObject, which numbers them in one id sequence shared by all three models. They find or
 * remove objects by type, by index or by ObjectReference. toDataSetUnit wraps the current models
 * and legend for rendering and hit testing. load replaces the model fields, so a unit built before
 * a load still points at the earlier models.
 */
package com.torvibex.orbitx.interactive.construction;

import com.torvibex.orbit.core.dataset.DataSetUnit;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.object.ObjectReference;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbitx.driver.ovf.OVFFile;
import com.torvibex.tool.message.Message;

import java.io.File;

public final class ConstructionDataSet {
    
    /**
     * Path used by load and save; null until set, and both methods throw while it is null.
     */
    private String fileName;
    
    /**
     * The constructor fills all three with empty models, so they start non-null; load swaps in the
     * models read from file.
     */
    private Model pointModel, lineModel, circleModel;
    
    /**
     * Built once in the constructor; load does not replace it, so the legend stays the same across
     * files.
     */
    private Legend legend;

    /**
     * Each model is created from its kind's own definition, so every query and count works before
     * any load.
     */
    public ConstructionDataSet() {
        pointModel = Model.create (Points.createModelDefinition ());
        lineModel = Model.create (Lines.createModelDefinition ());
        circleModel = Model.create (Circles.createModelDefinition ());
        legend = Constructions.createLegend ();
    }

    public final String getFileName() {
        return fileName;
    }

    public final void setFileName(String fileName) {
        this.fileName = fileName;
    }
    
    /**
     * Fixed name put into every ObjectReference this class creates and into the DataSetUnit;
     * getObject never compares it, only the model id.
     */
    public final String getDataSetName() {
        return "ConstructionDataSet";
    }

    /**
     * Empties the three current models in place; the model objects themselves and the file name
     * are kept.
     */
    public final void clear() {
        pointModel.clearObjects ();
        lineModel.clearObjects ();
        circleModel.clearObjects ();
    }
    
    /**
     * Sorts the models read from file into point, line and circle by model id, and assigns the
     * fields only afterward. A failing read or a missing required model therefore leaves the
     * current models untouched. If two models in the file share an id, the later one wins, and
     * models with any other id are skipped with a warning.
     */
    public final void load() throws Exception {
        if (fileName == null)
            throw new RuntimeException ("ConstructionDataSet : No filename has been set");

        if (!new File (fileName).exists ())
            throw new RuntimeException ("ConstructionDataSet : File '"+fileName+"' not found");

        Model[] models = OVFFile.readFile (fileName);

        Model pModel = null, lModel = null, cModel = null;

        for (int i = 0; i < models.length; i++) {
            Model model = models[i];

            if (model.getId () == Points.MODEL_ID)
                pModel = model;
            else if (model.getId () == Lines.MODEL_ID)
                lModel = model;
            else if (model.getId () == Circles.MODEL_ID)
                cModel = model;
            else
                Message.printWarning ("ConstructionDataSet",
                    "Unsupported construction model "+ model.getId ());
        }

        // Point and line models are required. A missing circle model is accepted and replaced
        // by an empty one.
        if (pModel == null)
            throw new RuntimeException ("ConstructionDataSet : "+
                "Construction dataset is missing point model");

        if (lModel == null)
            throw new RuntimeException ("ConstructionDataSet : "+
                "Construction dataset is missing line model");

        // Reached only when both required models were found, so the fields change together.
        pointModel = pModel;
        lineModel = lModel;
        circleModel = cModel != null ? cModel : Model.create (Circles.createModelDefinition ());
    }
    
    /**
     * Writes the current models in point, line, circle order; load matches them by model id, so it
     * does not rely on that order.
     */
    public final void save() throws Exception {
        if (fileName == null)
            throw new RuntimeException ("ConstructionDataSet : No filename has been set");
        
        OVFFile.writeFile (fileName, 1, false, false, false, new Model[] {
            pointModel,
            lineModel,
            circleModel
        });
    }
    
    /**
     * Takes the highest object id across all three models and adds one, so ids stay unique over
     * points, lines and circles. With highest ids 4, 7 and 2, the new object gets 8. Returns null
     * when Constructions yields no object or throws, and the throw is logged. It also returns null
     * when no kind accepts the type, and then the built object is not stored.
     */
    public final SpatialInformationObject createObject(int type, SpatialObject spatialObject) {
        long id = Math.max (Math.max (pointModel.getMaxObjectId (),
            lineModel.getMaxObjectId ()), circleModel.getMaxObjectId ());
        
        SpatialInformationObject newObject;
        
        try {
            newObject = Constructions.createObject (id + 1, type, spatialObject);
            
            if (newObject == null)
                return null;
        } catch (Exception e) {
            Message.printError ("ConstructionDataSet", e, "Error while creating object");
            return null;
        }
        
        // Point, line and circle types are tried in that order; the object goes into the first
        // model whose hasType accepts the type.
        if (Points.hasType (type))
            pointModel.addObject (newObject, true);
        else if (Lines.hasType (type))
            lineModel.addObject (newObject, true);
        else if (Circles.hasType (type))
            circleModel.addObject (newObject, true);
        else
            return null;
        
        return newObject;
    }
    
    /**
     * Builds a new unit from the fields on each call, so it reflects whichever models are in place
     * at that moment.
     */
    final DataSetUnit toDataSetUnit() {
        return DataSetUnit.fromName (getDataSetName (), new Model[] {
            pointModel,
            lineModel,
            circleModel
        }, legend);
    }
    
    final Legend getLegend() {
        return legend;
    }
    
    /**
     * Removes from one model each referenced object stored there. Null references and references
     * to other model ids are skipped, and ids not found are ignored. Each index is looked up
     * again, so positions shifted by earlier removals do not matter.
     */
    private static void removeReferences(Model model, ObjectReference[] references) {
        for (int r = 0; r < references.length; r++) {
            ObjectReference ref = references[r];
            
            if ((ref != null) && (ref.getModelId () == model.getId ())) {
                int objectIndex = model.findObjectIndex (ref.getObjectId ());
                
                if (objectIndex >= 0)
                    model.removeObjectAt (objectIndex);
            }
        }
    }
    
    /**
     * The checks are independent rather than else-if, so a type accepted by more than one kind is
     * removed from each of those models. A type none accepts changes nothing.
     */
    public final void removeObjects(int type, ObjectReference[] references) {
        if (Points.hasType (type))
            removeReferences (pointModel, references);
        
        if (Lines.hasType (type))
            removeReferences (lineModel, references);
        
        if (Circles.hasType (type))
            removeReferences (circleModel, references);
    }

    /**
     * Clears whole models, using the same independent type checks as removeObjects.
     */
    public final void removeAllObjects (int type) {
        if (Points.hasType (type))
            pointModel.clearObjects ();

        if (Lines.hasType (type))
            lineModel.clearObjects ();

        if (Circles.hasType (type))
            circleModel.clearObjects ();
    }

    public final void removeObject (int type, SpatialInformationObject object) {
        if (Points.hasType (type))
            pointModel.removeObject (object);

        if (Lines.hasType (type))
            lineModel.removeObject (object);

        if (Circles.hasType (type))
            circleModel.removeObject (object);
    }

    /**
     * Chooses the model by type, trying points, then lines, then circles, and throws for a type
     * none accepts. The object must be non-null because its id is read. The reference stores the
     * model id, not the type.
     */
    public final ObjectReference getReference (int type, SpatialInformationObject object) {
        Model model;
        
        if (Points.hasType (type))
            model = pointModel;
        else if (Lines.hasType (type))
            model = lineModel;
        else if (Circles.hasType (type))
            model = circleModel;
        else
            throw new RuntimeException ("ConstructionDataSet : "+
                "Unknown construction type "+ type);
        
        return new ObjectReference (getDataSetName (), model.getId (),
            object.getObjectId ());
    }
    
    /**
     * Dispatches on the reference's model id alone. It throws for a null reference or for an id
     * matching none of the three models.
     */
    public final SpatialInformationObject getObject(ObjectReference reference) {
        if (reference == null)
            throw new RuntimeException ("Can't get object, because the objectreference is NULL");

        long modelId = reference.getModelId ();
        long objectId = reference.getObjectId ();
        
        if (modelId == pointModel.getId ())
            return pointModel.findObject (objectId);
        else
        if (modelId == lineModel.getId ())
            return lineModel.findObject (objectId);
        else
        if (modelId == circleModel.getId ())
            return circleModel.findObject (objectId);
        else
            throw new RuntimeException ("ConstructionDataSet : Model "+
                modelId +" is not an construction model");
    }

    /**
     * Returns true as soon as any model holds an object, checking points, lines and circles in
     * turn.
     */
    public final boolean hasObjects() {
        if (pointModel.getObjectCount () > 0)
            return true;

        if (lineModel.getObjectCount () > 0)
            return true;

        if (circleModel.getObjectCount () > 0)
            return true;

        return false;
    }

    /**
     * Gives 0 rather than throwing if pointModel is null.
     */
    public final int getSizePoints() {
        if (pointModel == null)
            return 0;

        return pointModel.getObjectCount();
    }

    /**
     * An out-of-range index gives null instead of an exception. With 3 points, indexes 0 to 2
     * return objects, while 3 or -1 return null.
     */
    public final SpatialInformationObject getPoint(int index) {
        int objectsSize = getSizePoints();

        if ((index < 0) || (index >= objectsSize))
            return null;

        return pointModel.getObject(index);
    }

    public final int getSizeLines() {
        if (lineModel == null)
            return 0;

        return lineModel.getObjectCount();
    }

    /**
     * Same bounds rule as getPoint, applied to the line model.
     */
    public final SpatialInformationObject getLine(int index) {
        int objectsSize = getSizeLines();

        if ((index < 0) || (index >= objectsSize))
            return null;

        return lineModel.getObject(index);
    }

    public final int getSizeCircles() {
        if (circleModel == null)
            return 0;

        return circleModel.getObjectCount();
    }

    /**
     * Same bounds rule as getPoint, applied to the circle model.
     */
    public final SpatialInformationObject getCircle(int index) {
        int objectsSize = getSizeCircles();

        if ((index < 0) || (index >= objectsSize))
            return null;

        return circleModel.getObject(index);
    }
}
