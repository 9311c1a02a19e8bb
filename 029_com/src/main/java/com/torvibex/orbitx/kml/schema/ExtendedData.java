/*
 * Groups a KML element's custom data: any number of Data entries plus one SchemaData block.
 * Entries are added through data or read by deserialize. serialize writes them as children of the
 * element the base class creates.
 */
package com.torvibex.orbitx.kml.schema;

import com.torvibex.orbitx.kml.DefaultKMLElement;
import com.torvibex.orbitx.kml.I_KMLElement;
import com.torvibex.orbitx.kml.ReadUtilities;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

public class ExtendedData extends DefaultKMLElement {

    private List<Data> dataList = new ArrayList<>();
    private SchemaData schemaData;

    public ExtendedData() {
        super(null);
    }

    @Override
    public String getElementName() {
        return "ExtendedData";
    }
    
    /**
     * Returns the live list, so changes made through it appear in later serialization.
     */
    public List<Data> getData(){
        return dataList;
    }
    
    public ExtendedData data(Data data){
        dataList.add(data);
        return this;
    }

    public SchemaData getSchemaData() {
        return schemaData;
    }

    @Override
    public Node serialize(Node parent) {
        Node ret = super.serialize(parent);
        // Data children are written before the SchemaData child.
        for (Data data : dataList) {
            data.serialize(ret);
        }
        if (schemaData != null) {
            schemaData.serialize(ret);
        }
        return ret;
    }

    @Override
    public void deserialize(Node element) throws Exception {
        super.deserialize(element);
        // Replaces the list rather than adding to it, so entries added before deserializing are
        // dropped.
        this.dataList = new ArrayList<>();
        for(I_KMLElement e : ReadUtilities.readChildList(element, Data.class.getCanonicalName(), "Data")){
            dataList.add((Data)e);
        }
        // Only one SchemaData child is taken into the field.
        schemaData = (SchemaData)ReadUtilities.readChild(element, SchemaData.class.getCanonicalName(), "SchemaData");
    }

}
