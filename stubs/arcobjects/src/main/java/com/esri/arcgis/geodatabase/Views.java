/*
 * Stand-in for ESRI ArcObjects (com.esri.arcgis.*), a host GIS that no registry serves. Not the
 * vendor's code: written from the calls of the geodatabase driver (part 005_com).
 */
package com.esri.arcgis.geodatabase;

import com.esri.arcgis.geometry.IGeometry;
import com.torvibex.stubs.arcobjects.MemoryFeatureClass;
import com.torvibex.stubs.arcobjects.MemoryField;
import com.torvibex.stubs.arcobjects.MemoryRow;
import com.torvibex.stubs.arcobjects.Releasable;

import java.util.List;

/**
 * The references that workspaces, feature classes and cursors hand out over the in-memory
 * geodatabase.
 */
final class Views {
    private Views() {
    }

    /** A field reference. */
    static final class FieldView extends Releasable implements IField {
        private final MemoryField field;

        FieldView(MemoryField field) {
            this.field = field;
        }

        @Override
        public String getName() {
            checkLive();
            return field.getName();
        }

        @Override
        public int getType() {
            checkLive();
            return field.getType();
        }

        @Override
        public Object getDefaultValue() {
            checkLive();
            return field.getDefaultValue();
        }

        @Override
        public boolean isEditable() {
            checkLive();
            return field.isEditable();
        }
    }

    /** A reference to the fields of a class. */
    static final class FieldsView extends Releasable implements IFields {
        private final List<MemoryField> fields;

        FieldsView(List<MemoryField> fields) {
            this.fields = fields;
        }

        @Override
        public int getFieldCount() {
            checkLive();
            return fields.size();
        }

        @Override
        public IField getField(int index) {
            checkLive();
            return new FieldView(fields.get(index));
        }
    }

    /** A row as a search cursor gives it. */
    static final class RowFeature implements IFeature {
        private MemoryRow row;

        RowFeature(MemoryRow row) {
            this.row = row;
        }

        void moveTo(MemoryRow next) {
            row = next;
        }

        @Override
        public int getOID() {
            return row.getOid();
        }

        @Override
        public IGeometry getShape() {
            return row.getShape();
        }

        @Override
        public Object getValue(int index) {
            return row.getValue(index);
        }
    }

    /** The values of the next row to insert. */
    static final class FeatureBuffer extends Releasable implements IFeatureBuffer {
        final MemoryFeatureClass featureClass;
        final Object[] values;

        FeatureBuffer(MemoryFeatureClass featureClass) {
            this.featureClass = featureClass;
            /* A new buffer holds the default of every field. */
            List<MemoryField> fields = featureClass.getFields();
            values = new Object[fields.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = fields.get(i).getDefaultValue();
            }
        }

        @Override
        public IFields getFields() {
            checkLive();
            return new FieldsView(featureClass.getFields());
        }

        @Override
        public void setShapeByRef(IGeometry shape) {
            checkLive();
            values[featureClass.getShapeFieldIndex()] = shape;
        }

        /**
         * Failures here are unchecked exceptions, IllegalStateException for a field that is not
         * editable or whatever accept throws, while ArcObjects methods declare IOException and
         * AutomationException.
         */
        @Override
        public void setValue(int index, Object value) {
            checkLive();
            MemoryField field = featureClass.getFields().get(index);
            if (!field.isEditable()) {
                throw new IllegalStateException("Field '" + field.getName() + "' is not editable");
            }
            values[index] = field.accept(value);
        }
    }

    /** An insert cursor. */
    static final class InsertCursor extends Releasable implements ICursor {
        private final MemoryFeatureClass featureClass;

        InsertCursor(MemoryFeatureClass featureClass) {
            this.featureClass = featureClass;
        }

        @Override
        public void insertRow(IFeatureBuffer buffer) {
            checkLive();
            if (!(buffer instanceof FeatureBuffer) || ((FeatureBuffer) buffer).featureClass != featureClass) {
                throw new IllegalArgumentException("The buffer is not one of feature class '" + featureClass.getName() + "'");
            }
            ((FeatureBuffer) buffer).checkLive();
            featureClass.insert(((FeatureBuffer) buffer).values);
        }

        @Override
        public void flush() {
            /* The stand-in inserts at once: nothing is held back. */
            checkLive();
        }
    }

    /** The name of a feature class. */
    static final class DatasetName extends Releasable implements IDatasetName {
        private final String name;
        private final String category;

        DatasetName(String name, String category) {
            this.name = name;
            this.category = category;
        }

        @Override
        public String getName() {
            checkLive();
            return name;
        }

        @Override
        public String getCategory() {
            checkLive();
            return category;
        }

        @Override
        public int getType() {
            checkLive();
            return Workspace.FEATURE_CLASS;
        }
    }

    /** Enumerates feature class names. */
    static final class DatasetNames extends Releasable implements IEnumDatasetName {
        private final List<MemoryFeatureClass> classes;
        private int next;

        DatasetNames(List<MemoryFeatureClass> classes) {
            this.classes = classes;
        }

        @Override
        public IDatasetName next() {
            checkLive();
            if (next >= classes.size()) {
                return null;
            }
            MemoryFeatureClass fc = classes.get(next++);
            return new DatasetName(fc.getName(), fc.getWorkspace().getKind() + " Feature Class");
        }
    }
}
