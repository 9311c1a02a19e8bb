/*
 * Holds the values attached to a feature under a schema reference: a schemaUrl attribute plus
 * SimpleData and SimpleArrayData children. deserialize fills all three, findArrayData looks up an
 * array entry by name, and serialize writes the attribute and then both child groups in that
 * order. Until deserialize runs, both lists are null: serialize allows for this, but the list
 * getters then return null and findArrayData needs the list to exist.
 */
package com.torvibex.orbitx.kml.schema;

import com.torvibex.orbitx.kml.DefaultKMLElement;
import com.torvibex.orbitx.kml.I_KMLElement;
import com.torvibex.orbitx.kml.ReadUtilities;
import com.torvibex.tool.Strings;
import com.torvibex.tool.XMLDocuments;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SchemaData extends DefaultKMLElement{
    
    private String schemaUrl;
    
    private List<SimpleData> simpleData;
    private List<SimpleArrayData> simpleArrayData;

    public SchemaData() {
        super(null);
    }
    
    public String getSchemaUrl(){
        return schemaUrl;
    }
    
    public List<SimpleData> getSimpleData(){
        return simpleData;
    }
    
    public List<SimpleArrayData> getSimpleArrayData(){
        return simpleArrayData;
    }
    
    /**
     * Returns the first entry whose name matches through Strings.equals, or null when none does.
     */
    public SimpleArrayData findArrayData(String name){
        for(SimpleArrayData data : simpleArrayData){
            if(Strings.equals(data.getName(), name)){
                return data;
            }
        }
        return null;
    }

    @Override
    public String getElementName() {
        return "SchemaData";
    }

    @Override
    public Node serialize(Node parent) {
        // Null fields are skipped, so an object that was never deserialized still serializes as
        // the bare base element.
        Node ret = super.serialize(parent);
        if(schemaUrl != null){
            XMLDocuments.setAttributeValue((Element)ret, "schemaUrl", schemaUrl);
        }
        if(simpleData != null){
            for(SimpleData data : simpleData){
                data.serialize(ret);
            }
        }
        if(simpleArrayData != null){
            for(SimpleArrayData data : simpleArrayData){
                data.serialize(ret);
            }
        }
        return ret;
    }

    @Override
    public void deserialize(Node node) throws Exception {
        super.deserialize(node);
        this.schemaUrl = XMLDocuments.getAttributeValue(node, "schemaUrl", null);
        // Both lists are replaced on each call, so deserializing again does not add to earlier
        // entries.
        this.simpleData = new ArrayList<>();
        for(I_KMLElement e : ReadUtilities.readChildList(node, SimpleData.class.getCanonicalName(), "SimpleData")){
            simpleData.add((SimpleData)e);
        }
        this.simpleArrayData = new ArrayList<>();
        for(I_KMLElement e : ReadUtilities.readChildList(node, SimpleArrayData.class.getCanonicalName(), "SimpleArrayData")){
            simpleArrayData.add((SimpleArrayData)e);
        }
    }
    
    
    
}
