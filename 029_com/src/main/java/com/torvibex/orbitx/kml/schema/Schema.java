/*
 * Describes a KML Schema: a name plus typed SimpleField and SimpleArrayField declarations read
 * from XML. Other code asks it for the declared array fields and for a numeric type code per field
 * name, which it derives from the declared type string. The field lists are created only in
 * deserialize, so the methods that walk them need deserialize to run first.
 */
package com.torvibex.orbitx.kml.schema;

import com.torvibex.orbitx.kml.DefaultKMLElement;
import com.torvibex.orbitx.kml.I_KMLElement;
import com.torvibex.orbitx.kml.ReadUtilities;
import com.torvibex.tool.Strings;
import com.torvibex.tool.XMLDocuments;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

public class Schema extends DefaultKMLElement {
    
    private String name;
    
    private List<SimpleField> simpleFields;
    private List<SimpleArrayField> simpleArrayFields;

    public Schema() {
        super(null);
    }
    
    public String getName(){
        return name;
    }
    
    /**
     * Returns a new array built from the list, so resizing the array does not change the schema.
     */
    public SimpleArrayField[] getSimpleArrayFields(){
        return simpleArrayFields.toArray(new SimpleArrayField[0]);
    }
    
    /**
     * Maps the KML type of the named field to a numeric attribute type code.
     * Unknown fields and types map to the string code.
     */
    public int getAttributeTypeForField(String name){
        String type = null;
        // Every field is scanned with no early exit, so the last match wins. An array field with
        // the same name overrides a simple field because its loop runs second.
        for(SimpleField field : simpleFields){
            if(Strings.equals(field.getName(), name)){
                type = field.getType();
            }
        }
        for(SimpleArrayField field : simpleArrayFields){
            if(Strings.equals(field.getName(), name)){
                type = field.getType();
            }
        }
        // No matching field, or a match without a type attribute, falls back to code 8, as does
        // any type not listed below.
        if(type == null){
            return 8;
        }
        if(type.equals("string")){
            return 8;
        }
        // Type strings are compared case-sensitively: "double" gives 7, but "Double" falls through
        // to 8. "ushort" shares code 4 with "int".
        if(type.equals("int")){
            return 4;
        }
        if(type.equals("uint")){
            return 5;
        }
        if(type.equals("short")){
            return 3;
        }
        if(type.equals("ushort")){
            return 4;
        }
        if(type.equals("float")){
            return 6;
        }
        if(type.equals("double")){
            return 7;
        }
        if(type.equals("bool")){
            return 1;
        }
        return 8;
    }

    @Override
    public String getElementName() {
        return "Schema";
    }

    @Override
    public Node serialize(Node parent) {
        Node ret = super.serialize(parent);
        return ret;
    }

    @Override
    public void deserialize(Node node) throws Exception {
        super.deserialize(node);
        this.name = XMLDocuments.getAttributeValue(node, "name", null);
        // Each list is rebuilt from scratch and keeps the document order of the child elements.
        this.simpleFields = new ArrayList<>();
        for(I_KMLElement e : ReadUtilities.readChildList(node, SimpleField.class.getCanonicalName(), "SimpleField")){
            simpleFields.add((SimpleField)e);
        }
        this.simpleArrayFields = new ArrayList<>();
        for(I_KMLElement e : ReadUtilities.readChildList(node, SimpleArrayField.class.getCanonicalName(), "SimpleArrayField")){
            simpleArrayFields.add((SimpleArrayField)e);
        }
    }
    
    
}
