/*
 * Writes a list of objects to the system clipboard as XML text. An "objects" root gets one
 * "object" element per wrapper, in list order. Each object element carries its dataset, model, id
 * and, when available, crs. When the object is loaded, a geometry with one coordinate element per
 * point follows. When the model definition is known, its attribute sets with named attribute
 * values follow as well.
 */
package com.torvibex.orbitx.uif.selection;

import com.torvibex.tool.message.Message;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.clipboard.ClipboardUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Copies objects to the system clipboard as XML: per object its dataset, model, id and CRS,
 * the coordinates of its geometry and the values of its attribute sets.
 */
public final class CopyPaste {

    /**
     * Only static methods are offered, so the class is never instantiated.
     */
    private CopyPaste() {
    }

    /**
     * Put the objects of a list on the clipboard as XML text.
     * @param objects - the objects
     * @throws Exception if the XML cannot be written
     */
    public static void copyXML(ObjectList objects) throws Exception {
        Document document = XMLDocuments.newDocument();
        Element root = XMLDocuments.appendElement(document, "objects", null);
        for (ObjectWrapper wrapper : objects.list()) {
            appendObject(root, wrapper);
        }
        // The clipboard is set only after every object was appended. If building or writing throws
        // first, the clipboard keeps its previous content.
        ClipboardUtil.setString(XMLDocuments.writeDocumentText(document, true));
    }

    /** Write one object. */
    private static void appendObject(Element root, ObjectWrapper wrapper) {
        ModelDefinition model = wrapper.getModelDefinition();
        SpatialInformationObject object = wrapper.getObject();
        Element element = XMLDocuments.appendElement(root, "object", null);
        element.setAttribute("dataset", wrapper.getDataSetName());
        // Without a model definition the numeric model id is written instead of a name; for
        // example, id 7 gives model="7".
        element.setAttribute("model", (model == null) ? String.valueOf(wrapper.getModelId()) : model.getName());
        element.setAttribute("id", String.valueOf(wrapper.getObjectId()));
        try {
            if (wrapper.getDataSet() != null && wrapper.getDataSet().getDataSetDescription() != null) {
                String crs = wrapper.getDataSet().getDataSetDescription().getCRS();
                if (crs != null) {
                    element.setAttribute("crs", crs);
                }
            }
        } catch (Exception e) {
            Message.printError("CopyPaste", e, "Error while reading the CRS of a dataset");
        }
        // A wrapper without a loaded object keeps only its identifying attributes.
        if (object == null) {
            return;
        }
        // Geometry
        SpatialObject spatialObject = object.getSpatialObject();
        if (spatialObject != null) {
            Element geometry = XMLDocuments.appendElement(element, "geometry", null);
            geometry.setAttribute("type", spatialObject.getTypeDescription());
            for (Coordinate coordinate : spatialObject.listCoordinates()) {
                Element point = XMLDocuments.appendElement(geometry, "coordinate", null);
                for (String name : coordinate.getComponentNames()) {
                    Double value = coordinate.getComponent(name);
                    if (value != null) {
                        // Attribute names are the lowercased component names, so a component "X"
                        // of 12.5 becomes x="12.5". Null components are left out.
                        point.setAttribute(name.toLowerCase(), String.valueOf(value));
                    }
                }
            }
        }
        // Attributes
        if (model == null) {
            return;
        }
        for (AttributeSet set : object.listAttributeSets()) {
            AttributeSetDefinition definition = model.findAttributeSetId(set.getSetDefinitionId());
            // Sets whose definition id is not found in the model are skipped rather than written
            // without names.
            if (definition == null) {
                continue;
            }
            Element setElement = XMLDocuments.appendElement(element, "attributeset", null);
            setElement.setAttribute("name", definition.getName());
            Object[] values = set.getObjects(object, definition);
            // Values are matched by index to definition.get(i), which gives each attribute its
            // name.
            for (int i = 0; i < values.length; i++) {
                Element attribute = XMLDocuments.appendElement(setElement, "attribute",
                        (values[i] == null) ? null : String.valueOf(values[i]));
                attribute.setAttribute("name", definition.get(i).getName());
            }
        }
    }
}
