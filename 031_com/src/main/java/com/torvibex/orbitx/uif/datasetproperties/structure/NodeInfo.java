package com.torvibex.orbitx.uif.datasetproperties.structure;

import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.model.ModelProperties;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.AttributeTypes;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.datasetlist.ResourceDataType;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

/**
 * Information related to a structure tree node.
 */
final class NodeInfo {

    /**
     * Node information category
     */
    private String kind;

    /**
     * Data set used to created this node in the tree.
     */
    private I_DataSet dataSet;

    /**
     * Read-only Model definition of the data set
     */
    private ModelDefinition modelDefinition;

    /**
     * Read-only Model properties of the data set
     */
    private ModelProperties modelProperties;

    /**
     * Attribute set definition related to this node.
     */
    private AttributeSetDefinition attributeSetDefinition;

    /**
     * Attribute definition related to this node.
     */
    private AttributeDefinition attributeDefinition;

    /**
     * Constructor
     *
     * @param kind          Node information category
     * @param dataSet       Data set used to created this node in the tree
     * @param modelDefinition     Read-only Model definition of the data set
     * @param modelProperties     Read-only Model properties of the data set
     * @param attributeSetDefinition Attribute set definition related to this node
     * @param attributeDefinition Attribute definition related to this node
     */
    NodeInfo(final String kind,
             final I_DataSet dataSet,
             final ModelDefinition modelDefinition,
             final ModelProperties modelProperties,
             final AttributeSetDefinition attributeSetDefinition,
             final AttributeDefinition attributeDefinition) {
        // References are stored as given. Each kind reads only some of these fields, so the others
        // are not used for that node.
        this.kind = kind;
        this.dataSet = dataSet;
        this.modelDefinition = modelDefinition;
        this.modelProperties = modelProperties;
        this.attributeSetDefinition = attributeSetDefinition;
        this.attributeDefinition = attributeDefinition;
    }

    /**
     * Node information category
     *
     * @return category
     */
    final String getKind() {
        return kind;
    }

    /**
     * Data set used to created this node in the tree.
     *
     * @return Data set used to created this node in the tree.
     */
    final I_DataSet getDataSet() {
        return dataSet;
    }

    /**
     * Model definition used by this node
     *
     * @return Read-only Model definition of the data set
     */
    final ModelDefinition getModelDefinition() {
        return modelDefinition;
    }

    /**
     * Model properties used by this node
     *
     * @return Read-only Model properties of the data set
     */
    final ModelProperties getModelProperties() {
        return modelProperties;
    }

    /**
     * Get the Attribute set definition related to this node.
     *
     * @return Attribute set definition related to this node
     */
    final AttributeSetDefinition getAttributeSetDefinition() {
        return attributeSetDefinition;
    }

    /**
     * Get the Attribute definition related to this node.
     *
     * @return Attribute definition related to this node
     */
    final AttributeDefinition getAttributeDefinition() {
        return attributeDefinition;
    }

    /**
     * The bounds of the model as {min x, min y, max x, max y, min z, max z}, or null when unknown.
     */
    private double[] getBounds() {
        SpatialBounds bounds = (modelProperties == null) ? null : modelProperties.getBounds();
        if (bounds == null || !bounds.isValid()) {
            return null;
        }
        return new double[] { bounds.getMinX(), bounds.getMinY(), bounds.getMaxX(), bounds.getMaxY(),
            bounds.getMinZ(), bounds.getMaxZ() };
    }

    /**
     * The key by which this node is identified in the selection cache.
     *
     * @return The key by which this node is identified in the selection cache.
     */
    final String getKey() {
        // Keys take the form kind + ":" + identifier; a model with id 3 gives
        // "MODEL_DEFINITION:3". Attribute definitions are keyed by name only, so attribute nodes
        // with equal names give equal keys.
        if (kind.equals("MODEL_DEFINITION")) {
            return kind + ":" + modelDefinition.getId();
        } else if (kind.equals("ATTRIBUTE_SET_DEFINITION")) {
            return kind + ":" + attributeSetDefinition.getId();
        } else if (kind.equals("ATTRIBUTE_DEFINITION")) {
            return kind + ":" + attributeDefinition.getName();
        } else {
            // Every other kind has a single key, so all nodes of that kind map to the same cache
            // entry.
            return kind;
        }
    }

    /**
     * Get the text to display for this node.
     *
     * @return Text to be displayed as tree node
     */
    private String getDisplayText() {
        String s;
        // kind must be non-null because every branch calls equals on it. Kinds that match no
        // branch fall through to the "?:" text at the end.
        if (kind.equals("NO_SELECTION")) {
            // No DataSet selected
            return Settings.getLanguage("datasetproperties.structure.label.no_dataset", "No DataSet selected.");
        } else if (kind.equals("DATASET")) {
            // DataSet
            s = null;
            // A failing user-name lookup is logged and does not stop the label from being built.
            try {
                s = dataSet.getDataSetDescription().getUserName();
            } catch (Exception e) {
                // Error while getting user name
                Message.printError(this.getClass().getSimpleName(), e, "Error while getting dataset username");
            }
            // Falls back to the data set name when the user name is null or its lookup threw.
            if (s == null) {
                s = dataSet.getDataSetName();
            }
            return Settings.getLanguage("datasetproperties.structure.label.dataset", "DataSet") + " " + s;
        } else if (kind.equals("MODEL_DEFINITION")) {
            // Model
            return Settings.getLanguage("datasetproperties.structure.label.model", "Model") +
                    " " + modelDefinition.getId() + ": " + modelDefinition.getName() + " (" + modelDefinition.getUserName() + ")";
        } else if (kind.equals("MODEL_DESCRIPTION")) {
            // Model description
            if ((s = modelDefinition.getUserDescription()) == null) {
                // A null description shows as nothing after the colon rather than the word "null".
                s = "";
            }
            return Settings.getLanguage("datasetproperties.structure.label.description", "Description") + " : " + s;
        } else if (kind.equals("MODEL_ID")) {
            // Model ID
            return Settings.getLanguage("datasetproperties.structure.label.identifier", "Identifier") + " : " + modelDefinition.getId();
        } else if (kind.equals("MODEL_OBJECT_COUNT")) {
            // Model object count
            Long n = modelProperties.getObjectCount();
            // An unknown object count shows as an empty value. A count of 42 shows as "Object
            // Count : 42".
            if (n == null) {
                s = "";
            } else {
                s = n.toString();
            }
            return Settings.getLanguage("datasetproperties.structure.label.object_count", "Object Count") + " : " + s;
        } else if (kind.equals("MODEL_SPATIAL")) {
            // Model spatial component
            return Settings.getLanguage("datasetproperties.structure.label.spatial_component", "Spatial Component");
        } else if (kind.equals("MODEL_TYPE")) {
            // Model geometry type
            s = ModelDefinition.getGeometryDescription2(modelDefinition);
            return Settings.getLanguage("datasetproperties.structure.label.type", "Type") + " : " + s;
        } else if (kind.equals("MODEL_CONTENT_TYPE")) {
            // Model content type
            s = ResourceDataType.getDataSetContentType(dataSet);
            return Settings.getLanguage("datasetproperties.structure.label.content_type", "Content Type") + " : " + s;
        } else if (kind.equals("MODEL_COORDINATES")) {
            // Model coordinate model
            s = DataSetStructureEditor.getCoordinateModelDescription(modelDefinition.getCoordinateModel());
            return Settings.getLanguage("datasetproperties.structure.label.coordinate", "Coordinate") + " : " + s;
        } else if (kind.equals("MODEL_BOUNDS")) {
            // Model bounds
            double[] bbox = getBounds();
            // This node is only a heading, and its per-axis values appear in the MODEL_BOUNDS_*
            // nodes. The bounds array needs at least 4 entries for the heading text; a null or
            // shorter array shows the "No Bounds Available" text instead.
            s = Settings.getLanguage("datasetproperties.structure.label.no_bounds", "No Bounds Available");
            String boundsLabel = Settings.getLanguage("datasetproperties.structure.label.bounds", "Bounds");
            // The length check only covers x and y. The Z nodes read indexes 4 and 5, so they need
            // a six-entry array.
            if (bbox != null && bbox.length >= 4) {
                return boundsLabel;
            }
            return s;
        } else if (kind.equals("MODEL_BOUNDS_MIN_X")) {
            // Model min x bound
            s = Settings.getLanguage("datasetproperties.structure.label.unknown", "Unknown");
            // With null properties or null bounds, the result is the labelled text "Minimum X:
            // Unknown". Otherwise only the number is returned, with two decimals. Bounds layout: 0
            // min x, 1 min y, 2 max x, 3 max y, 4 min z, 5 max z.
            if (modelProperties == null || getBounds() == null) {
                return Settings.getLanguage("datasetproperties.structure.label.min_x", "Minimum X") + ":     " + s;
            } else {
                if (Settings.getLanguage("datasetproperties.structure.label.min_x", "Minimum X") + ":     " + getBounds() != null) {
                    s = Numbers.doubleToString(getBounds()[0], 2);
                }
                return s;
            }
        } else if (kind.equals("MODEL_BOUNDS_MIN_Y")) {
            // Model min y bound
            s = Settings.getLanguage("datasetproperties.structure.label.unknown", "Unknown");
            // Same pattern as minimum X, reading index 1.
            if (modelProperties == null || getBounds() == null) {
                return Settings.getLanguage("datasetproperties.structure.label.min_y", "Minimum Y") + ":     " + s;
            } else {
                if (Settings.getLanguage("datasetproperties.structure.label.min_y", "Minimum Y") + ":     " + getBounds() != null) {
                    s = Numbers.doubleToString(getBounds()[1], 2);
                }
                return s;
            }
        } else if (kind.equals("MODEL_BOUNDS_MIN_Z")) {
            // Model min z bound
            s = Settings.getLanguage("datasetproperties.structure.label.unknown", "Unknown");
            // Same pattern, reading index 4. A bounds array with fewer than 5 entries throws
            // ArrayIndexOutOfBoundsException here.
            if (modelProperties == null || getBounds() == null) {
                return Settings.getLanguage("datasetproperties.structure.label.min_z", "Minimum Z") + ":     " + s;
            } else {
                if (Settings.getLanguage("datasetproperties.structure.label.min_z", "Minimum Z") + ":     " + getBounds() != null) {
                    s = Numbers.doubleToString(getBounds()[4], 2);
                }
                return s;
            }
        } else if (kind.equals("MODEL_BOUNDS_MAX_X")) {
            // Model max x bound
            s = Settings.getLanguage("datasetproperties.structure.label.unknown", "Unknown");
            // Same pattern, reading index 2.
            if (modelProperties == null || getBounds() == null) {
                return Settings.getLanguage("datasetproperties.structure.label.max_x", "Maximum X") + ":     " + s;
            } else {
                if (Settings.getLanguage("datasetproperties.structure.label.max_x", "Maximum X") + ":     " + getBounds() != null) {
                    s = Numbers.doubleToString(getBounds()[2], 2);
                }
                return s;
            }
        } else if (kind.equals("MODEL_BOUNDS_MAX_Y")) {
            // Model max y bound
            s = Settings.getLanguage("datasetproperties.structure.label.unknown", "Unknown");
            // Same pattern, reading index 3.
            if (modelProperties == null || getBounds() == null) {
                return Settings.getLanguage("datasetproperties.structure.label.max_y", "Maximum Y") + ":     " + s;
            } else {
                if (Settings.getLanguage("datasetproperties.structure.label.max_y", "Maximum Y") + ":     " + getBounds() != null) {
                    s = Numbers.doubleToString(getBounds()[3], 2);
                }
                return s;
            }
        } else if (kind.equals("MODEL_BOUNDS_MAX_Z")) {
            // Model max z bound
            s = Settings.getLanguage("datasetproperties.structure.label.unknown", "Unknown");
            // Same pattern, reading index 5. A bounds array with fewer than 6 entries throws
            // ArrayIndexOutOfBoundsException here.
            if (modelProperties == null || getBounds() == null) {
                return Settings.getLanguage("datasetproperties.structure.label.max_z", "Maximum Z") + ":     " + s;
            } else {
                if (Settings.getLanguage("datasetproperties.structure.label.max_z", "Maximum Z") + ":     " + getBounds() != null) {
                    s = Numbers.doubleToString(getBounds()[5], 2);
                }
                return s;
            }
        } else if (kind.equals("MODEL_ATTRIBUTE_SET_COUNT")) {
            // Model attribute set count
            s = Settings.getLanguage("datasetproperties.structure.label.sets", "set(s)");
            // With 2 attribute sets this reads "Attribute Component : 2 set(s)".
            return Settings.getLanguage("datasetproperties.structure.label.attribute_component", "Attribute Component") +
                    " : " + modelDefinition.getAttributeSetCount() + " " + s;
        } else if (kind.equals("ATTRIBUTE_SET_DEFINITION")) {
            // Attribute set definition
            s = Settings.getLanguage("datasetproperties.structure.label.attributes", "attributes");
            // Example: "Attribute Set 1: roads (Roads) 5 attributes", where 5 is the set size.
            return Settings.getLanguage("datasetproperties.structure.label.attribute_set", "Attribute Set") +
                    " " + attributeSetDefinition.getId() + ": " + attributeSetDefinition.getName() + " (" + attributeSetDefinition.getUserName() + ") " +
                    attributeSetDefinition.size() + " " + s;
        } else if (kind.equals("ATTRIBUTE_DEFINITION")) {
            // Attribute definition
            return attributeDefinition.getName() + " : " + attributeDefinition.getUserName() +
                    " (" + AttributeTypes.getTypeDescription(attributeDefinition.getType()) + ")";
        } else {
            // An unrecognised kind shows its raw value, such as "?:FOO".
            return "?:" + kind;
        }
    }

    /**
     * Get the text to display for this node.
     *
     * @return Text to be displayed as tree node
     */
    public final String toString() {
        // Tree cells show a node's toString(), so this method sets the text the tree displays.
        return getDisplayText();
    }
}
