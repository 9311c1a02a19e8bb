/*
 * Connects one configured feature class to the model framework. The constructor opens the feature
 * class named by the FEATURECLASS key. readFields then derives a ModelDefinition from the class's
 * fields and shape type, and records in fieldIndexes where each attribute sits in the table.
 * readModel turns every feature that has a shape into a SpatialInformationObject. writeModel
 * deletes all rows and inserts the model's objects within one edit operation. ArcObjects calls run
 * under ArcObjectsUtil.lock, and the cursors, fields and buffers obtained are freed through
 * ArcObjectsUtil.release.
 */
package com.torvibex.orbitx.driver.arcgis.geodatabase;

import com.esri.arcgis.geodatabase.FeatureClass;
import com.esri.arcgis.geodatabase.FeatureCursor;
import com.esri.arcgis.geodatabase.ICursor;
import com.esri.arcgis.geodatabase.IFeature;
import com.esri.arcgis.geodatabase.IFeatureBuffer;
import com.esri.arcgis.geodatabase.IField;
import com.esri.arcgis.geodatabase.IFields;
import com.esri.arcgis.geodatabase.IQueryFilter;
import com.esri.arcgis.geodatabase.Workspace;
import com.esri.arcgis.geometry.IGeometry;
import com.esri.arcgis.geometry.ISpatialReference;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;

class FeatureClassWrapper {
    private FeatureClassGroup group;
    private DataKey modelKey;
    private long modelId;
    private FeatureClass featureClass;
    /**
     * Position i holds the table field index of attribute i in the default attribute set.
     * readFields adds to both in step, and readModel and writeModel rely on that order.
     */
    private ArrayList<Integer> fieldIndexes;
    private ModelDefinition definition;

    FeatureClassWrapper(FeatureClassGroup group, DataKey modelKey) throws Exception {
        this.group = group;
        this.modelKey = modelKey;
        // MODELID must parse as a short, so a value such as 40000 fails here with
        // NumberFormatException before any feature class is opened.
        this.modelId = Short.parseShort(modelKey.getChild("MODELID").getValue());
        // open the feature class
        synchronized (ArcObjectsUtil.lock) {
            String featureclassname = this.modelKey.getChild("FEATURECLASS").getValue();
            Message.print("FeatureClassWrapper", "Opening feature class '" + featureclassname + "' as model " + modelId);
            // Opened through the group's workspace, so the group must have its workspace open
            // before any wrapper is built.
            featureClass = new FeatureClass(this.group.getWorkspace().openFeatureClass(featureclassname));
        }
        // make field info
        readFields();
    }

    /**
     * Releases only the feature class; the group releases the workspace after all its wrappers are
     * closed.
     */
    final void close() {
        ArcObjectsUtil.release(featureClass, "FeatureClass:Workspace.openFeatureClass");
        featureClass = null;
    }

    /**
     * Skips the shape field, the OID field when the class has one, and every field whose type has
     * size 0. Example: OBJECTID as OID at 0, SHAPE at 1 and NAME of type 4 at 2 give one attribute
     * NAME of size 8, with fieldIndexes [2].
     */
    private void readFields() throws Exception {
        synchronized (ArcObjectsUtil.lock) {
            String shapename = featureClass.getShapeFieldName();
            String oidname = null;
            if (featureClass.isHasOID()) {
                oidname = featureClass.getOIDFieldName();
            }
            // scan the fields
            fieldIndexes = new ArrayList<Integer>();
            AttributeSetDefinition attributes = new AttributeSetDefinition(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, "Attributes");
            Message.print("FeatureClassWrapper", "Listing fields:");
            IField f;
            IFields fs = featureClass.getFields();
            for (int i = 0; i < fs.getFieldCount(); i++) {
                f = fs.getField(i);
                String n = f.getName();
                int t = f.getType();
                Message.print("FeatureClassWrapper", "Field " + i + " is '" + f.getName() + "' (type " + t + ")");
                // Only the name and type are used after this point, so the field can be released
                // before they are checked.
                ArcObjectsUtil.release(f, "IField:FeatureClass.getFields.getField");
                if (!n.equals(shapename) && (oidname == null || !n.equals(oidname))) {
                    // not one of the special fields
                    int s = AttributeConvertor.sizeOfType(t);
                    if (s != 0) {
                        // only use fields that are supported
                        attributes.add(new AttributeDefinition(n, null, s, null));
                        fieldIndexes.add(i);
                    }
                }
            }
            // determine the spatial model information
            int l;
            int shapetype = featureClass.getShapeType();
            int s;
            // Shape types 1 and 2 share one pair of values passed to ModelDefinition, and so do 4
            // and 9. Any other type throws, so such a feature class cannot be wrapped.
            if (shapetype == 1 || shapetype == 2) {
                l = 1;
                s = 0;
            } else if (shapetype == 3) {
                l = 5;
                s = 1;
            } else if (shapetype == 4 || shapetype == 9) {
                l = 6;
                s = 2;
            } else {
                throw new RuntimeException("FeatureClassWrapper : Invalid shapetype " + shapetype);
            }
            // determine model details
            long id = Long.parseLong(modelKey.getChild("MODELID").getValue());
            String desc = featureClass.getName();
            CoordinateModel cm = CoordinateModel.CM_2D;
            Message.print("FeatureClassWrapper", "Creating model definition " + id);
            definition = new ModelDefinition(id, desc, cm, l, s);
            definition.addAttributeSet(attributes);
            ArcObjectsUtil.release(fs, "IFields:FeatureClass.getFields");
         }
    }

    final long getModelId() {
        return definition.getId();
    }

    /**
     * Reads each value through its text form and lets the attribute definition parse it, so a null
     * field value reaches valueFromString as null.
     */
    private Object[] getAttributeValues(IFeature feature, AttributeSetDefinition attributeSet) throws Exception {
        Object[] objects = new Object[attributeSet.size()];
        for (int i = 0; i < objects.length; i++) {
            // Attribute i is read from table field fieldIndexes[i]; with fieldIndexes [2],
            // attribute 0 comes from field 2.
            int idx = fieldIndexes.get(i);
            // get the database value as a string
            Object o = feature.getValue(idx);
            String valstr = o == null ? null : o.toString();
            // convert to model value
            objects[i] = attributeSet.get(i).valueFromString(valstr);
        }
        return objects;
    }

    /**
     * Reads every row. Features without a shape are skipped, so the object count can be lower than
     * the row count. Each object takes the feature's OID as its id, and only the first attribute
     * set of the definition is filled.
     */
    final Model readModel(IQueryFilter filter) throws Exception {
        synchronized (ArcObjectsUtil.lock) {
            CoordinateModel cmm = definition.getCoordinateModel();
            int cm = SpatialConvertor.toCoordinateCode(cmm);
            Model model = Model.create(definition);
            AttributeSetDefinition attributes = definition.getAttributeSet(0);
            long t1 = System.currentTimeMillis();
            Message.print("FeatureClassWrapper", "Reading features of model " + model.getId());
            IFeature f;
            // The cursor is released in the finally block even when a conversion throws part way
            // through the read.
            FeatureCursor cursor = new FeatureCursor(featureClass.search(null, true));
            try {
            while ((f = cursor.nextFeature()) != null) {
                int id = f.getOID();
                IGeometry g;
                if ((g = f.getShape()) != null) {
                    // valid geometry
                    SpatialObject so = SpatialConvertor.fromGeometry(g, cmm, cm);
                    SpatialInformationObject object = new SpatialInformationObject(id, so, null);
                    object.addAttributeSet(AttributeSet.create(attributes, 0L, getAttributeValues(f, attributes), true));
                    model.addObject(object, true);
                }
            }
            } finally {
                ArcObjectsUtil.release(cursor, "FeatureCursor:FeatureClass.search");
            }
            long t2 = System.currentTimeMillis();
            Message.print("FeatureClassWrapper", "Read " + model.getObjectCount() + " features (" + (t2 - t1) + " ms)");
            return model;
        }
    }

    /**
     * Replaces the feature class contents with the model's objects. All existing rows are deleted
     * first, then each object whose geometry converts to non-null is inserted. The model's own
     * definition supplies the geometry code and attributes, while field positions come from this
     * wrapper's fieldIndexes.
     */
    final void writeModel(Model model, boolean updatedb) throws Exception {
        synchronized (ArcObjectsUtil.lock) {
            ModelDefinition definition = model.getDefinition();
            int cm = SpatialConvertor.toCoordinateCode(definition.getCoordinateModel());
            int g = definition.getSpatialGeometry();
            ISpatialReference sr = featureClass.getSpatialReference();
            // Prefers the attribute set with the default id and falls back to the first one.
            AttributeSetDefinition attributeset = definition.findAttributeSetId(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID);
            if (attributeset == null) {
                // use the first id as default
                attributeset = definition.getAttributeSet(0);
            }
            // empty attribute set to use as default
            AttributeSet emptyset = AttributeSet.createDefault(attributeset, 0L);
            // check if the workspace is being edited
            Workspace workspace = group.getWorkspace();
            // An edit session that is already open is reused and left open. Otherwise one is
            // started here and saved only after every row has been inserted.
            boolean beingedited = workspace.isBeingEdited();
            Message.print("FeatureClassWrapper", "Is the workspace being edited? " + beingedited);
            if (!beingedited) {
                workspace.startEditing(false);
            }
            // The edit operation is opened before the try, so the finally block can abort it. The
            // two flags record what is still open if a step fails.
            workspace.startEditOperation();
            boolean operationopen = true;
            boolean sessionopen = !beingedited;
            IFeatureBuffer buffer = null;
            IFields buffer_fields = null;
            IField[] buffer_fields_wrapper = new IField[0];
            ICursor cursor = null;
            try {
            Message.print("FeatureClassWrapper", "Deleting " + featureClass.rowCount(null) + " existing features");
            // A null filter matches every row, so after success the class holds only the rows this
            // method inserts.
            featureClass.deleteSearchedRows(null);
            // read properties of feature buffer
            buffer = featureClass.createFeatureBuffer();
            // Field objects, types and default values are read once from the buffer and reused for
            // every object.
            buffer_fields = buffer.getFields();
            int buffer_fieldcount = buffer_fields.getFieldCount();
            buffer_fields_wrapper = new IField[buffer_fieldcount];
            int[] buffer_fields_type = new int[buffer_fieldcount];
            Object[] buffer_fields_default = new Object[buffer_fieldcount];
            for (int i = 0; i < buffer_fieldcount; i++) {
                buffer_fields_wrapper[i] = buffer_fields.getField(i);
                buffer_fields_type[i] = buffer_fields_wrapper[i].getType();
                buffer_fields_default[i] = buffer_fields_wrapper[i].getDefaultValue();
            }
            // insert all features
            long t1 = System.currentTimeMillis();
            Message.print("FeatureClassWrapper", "Inserting " + model.getObjectCount() + " features");
            cursor = featureClass.insert(true);
            SpatialInformationObject soi;
            // The one buffer is refilled for each object and then written with insertRow.
            for (int i = 0; i < model.getObjectCount(); i++) {
                soi = model.getObject(i);
                IGeometry geom = SpatialConvertor.toGeometry(soi.getSpatialObject(), g, cm);
                // Objects whose spatial object converts to no geometry are left out without a
                // message.
                if (geom != null) {
                    AttributeSet[] attrsets = soi.getAttributeSets(null, definition, attributeset);
                    // An object without attribute sets is written with the default set built
                    // above.
                    AttributeSet attrset = attrsets.length == 0 ? emptyset : attrsets[0];
                    Object[] values = attrset.getObjects(soi, attributeset);
                    // Each geometry is given the feature class's spatial reference before it
                    // becomes the buffer's shape.
                    geom.setSpatialReferenceByRef(sr);
                    buffer.setShapeByRef(geom);
                    Object value;
                    int idx;
                    for (int j = 0; j < buffer_fields_type.length; j++) {
                        IField f = buffer_fields_wrapper[j];
                        if (!f.isEditable()) {
                            // the field can't be edited
                            continue;
                        }
                        // Type 6 takes the object's id, and types 7, 8 and 9 are not set.
                        if (buffer_fields_type[j] == 6) {
                            // object id field
                            buffer.setValue(j, soi.getObjectId());
                        } else if (buffer_fields_type[j] == 7 ||
                                buffer_fields_type[j] == 8 ||
                                buffer_fields_type[j] == 9) {
                            // skip these fields
                        } else if ((idx = fieldIndexes.indexOf(j)) >= 0) {
                            // the attribute belongs to the attributeset
                            int type = buffer_fields_type[j];
                            // Reached when buffer field j appears in fieldIndexes; its position
                            // there is the attribute index. With fieldIndexes [2], field 2 takes
                            // values[0], converted to field 2's type. This assumes the buffer
                            // lists fields in the same order as the table scanned by readFields.
                            AttributeDefinition d = attributeset.get(idx);
                            value = AttributeConvertor.convertValue(type, values[idx]);
                            buffer.setValue(j, value);
                        } else {
                            // use default value
                            value = buffer_fields_default[j];
                            // Editable fields that are not attributes get the buffer field's
                            // default value; this includes fields whose type had size 0.
                            buffer.setValue(j, value);
                        }
                    }
                    cursor.insertRow(buffer);
                }
            }
            // Buffered rows are written before the edit operation is closed.
            cursor.flush();
            // Each flag is cleared only after its close succeeds, so the finally block does not
            // close the same operation or session twice.
            workspace.stopEditOperation();
            operationopen = false;
            if (!beingedited) {
                workspace.stopEditing(true);
                sessionopen = false;
            }            
            long t2 = System.currentTimeMillis();
            Message.print("FeatureClassWrapper", "Inserted " + model.getObjectCount() + " features (" + (t2 - t1) + " ms)");
            } finally {
                // On failure, the operation is aborted before its session is stopped without
                // saving. After success both flags are false, and only the releases run.
                if (operationopen) {
                    workspace.abortEditOperation();
                }
                if (sessionopen) {
                    workspace.stopEditing(false);
                }
                // Each object is released only if it was obtained before the failure.
                // buffer_fields_wrapper starts as an empty array, so the loop does nothing when
                // the failure came earlier.
                if (cursor != null) {
                    ArcObjectsUtil.release(cursor, "ICursor:FeatureClass.insert");
                }
                // release feature fields
                for (int i = 0; i < buffer_fields_wrapper.length; i++) {
                    if (buffer_fields_wrapper[i] != null) {
                        ArcObjectsUtil.release(buffer_fields_wrapper[i], "IField:IFeatureBuffer.getFields.getField");
                    }
                }
                if (buffer_fields != null) {
                    ArcObjectsUtil.release(buffer_fields, "IFields:IFeatureBuffer.getFields");
                }
                if (buffer != null) {
                    ArcObjectsUtil.release(buffer, "IFeatureBuffer:FeatureClass.createFeatureBuffer");
                }
                // release wrappers
                ArcObjectsUtil.release(sr, "ISpatialReference:FeatureClass.getSpatialReference");
            }
        }
    }
}
