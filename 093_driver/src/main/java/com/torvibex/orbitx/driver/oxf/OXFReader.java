package com.torvibex.orbitx.driver.oxf;

import com.torvibex.orbit.core.model.Model;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.datakey.DataKeyStoreXML;
import com.torvibex.tool.dataobject.datakey.DataKeyReader;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;

import org.w3c.dom.Element;

/**
 * Reads OXF files, models in XML: the document element holds one "Model" element a model, the
 * model as a data key tree (its definition and objects as written by
 * {@link com.torvibex.tool.dataobject.datakey.DataKeyWriter}). Other elements are skipped.
 */
public final class OXFReader {

    /** Name of the elements holding a model. */
    private static final String MODEL_ELEMENT = "Model";

    private OXFReader() {}

    /**
     * Reads the models of an OXF document.
     *
     * @param element The document element
     * @return The models, in document order
     * @throws Exception If a model element is invalid
     */
    public static Model[] read(Element element) throws Exception {
        DataKey root = DataKeyStoreXML.asDataKey(element);
        ArrayList<Model> models = new ArrayList<Model>();
        for (int i = 0; i < root.getChildCount(); i++) {
            DataKey child = root.getChildAt(i);
            if (!MODEL_ELEMENT.equalsIgnoreCase(child.getName())) {
                Message.printWarning("OXFReader", "Skipping element '" + child.getName() + "'");
                continue;
            }
            models.add((Model) DataKeyReader.create(child, Model.class.getName()));
        }
        return models.toArray(new Model[0]);
    }
}
