/*
 * Describes an E57 compressed-vector node parsed from XML: its file offset, its record count, a
 * prototype subtree and an optional codecs subtree. printDataModel flattens the prototype
 * depth-first into an ordered array of leaf streams, prints the bit width of each stream, and
 * keeps that array as the data model. getDataModel, indexOfStream and getStream all read that
 * array, so printDataModel must run before them; until then dataModel is null.
 */
package com.torvibex.orbitx.pointcloud.format.e57;

import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;

import org.w3c.dom.Element;

final class DataTypeCompressedVector extends DataType {
    private long fileOffset;
    private long recordCount;
    private DataType prototype;
    private DataType codecs;
    private DataType[] dataModel;
    
    DataTypeCompressedVector(DataType parent, Element elem) {
        super(parent, elem);
        // Both attributes are required: the lookup falls back to null, and Long.parseLong throws
        // NumberFormatException on null.
        fileOffset = Long.parseLong(XMLDocuments.getAttributeValue(elem, "fileOffset", null));
        recordCount = Long.parseLong(XMLDocuments.getAttributeValue(elem, "recordCount", null));
        // The prototype child goes straight to DataType.create. Codecs are parsed only when the
        // element is present, so codecs otherwise stays null.
        prototype = DataType.create(this, (Element)XMLDocuments.getChild(elem, "prototype"));
        Element codecsElem;
        if ((codecsElem = (Element)XMLDocuments.getChild(elem, "codecs")) != null)
            codecs = DataType.create(this, codecsElem);
    }
    
    /**
     * Collects the leaf streams of the prototype into the data model and prints it.
     */
    final void printDataModel() {
        // The leaf list is rebuilt on every call, so each call replaces dataModel with a fresh
        // array in the same depth-first order.
        ArrayList<DataType> leaves = new ArrayList<>();
        collectLeafTypes(prototype, leaves);
        dataModel = leaves.toArray(new DataType[0]);
        
        Message.print("DataTypeCompressedVector", "The data model is:");
        int bitsTotal = 0;
        for (int i = 0; i < dataModel.length; i++) {
            DataType type = dataModel[i];
            int bits;
            
            String typeString;
            if (type instanceof DataTypeInteger)
                typeString = type.getTypeName()+":"
            +((DataTypeInteger)type).getBitSize();
            else if (type instanceof DataTypeScaledInteger)
                typeString = type.getTypeName()+":"
            +((DataTypeScaledInteger)type).getBitSize();
            else if (type instanceof DataTypeFloat)
                typeString = type.getTypeName()+":"
            +(((DataTypeFloat)type).isSinglePrecision()?32:64);
            else
                typeString = type.getTypeName();
            
            // Strings and any other leaf kinds count 0 bits, so the packed total covers only
            // fixed-width numeric streams. For example, a 64-bit float plus an integer in 0..255
            // gives 72 bits, which prints as 9.0 bytes.
            if (type instanceof DataTypeInteger)
                bits = ((DataTypeInteger)type).getBitSize();
            else if (type instanceof DataTypeScaledInteger)
                bits = ((DataTypeScaledInteger)type).getBitSize();
            else if (type instanceof DataTypeFloat)
                bits = ((DataTypeFloat)type).isSinglePrecision()?32:64;
            else
                bits = 0;
            
            bitsTotal += bits;
            
            Message.print("DataTypeCompressedVector", "Stream "+i+" : "+type.getName()+" ("+typeString+"), "+bits+" bits"+type.getDetails());
        }
        
        Message.print("DataTypeCompressedVector", "Total of "+bitsTotal+" bits (tightly packed), "+(bitsTotal/8.0)+" bytes, "+recordCount+" records");
    }
    
    /**
     * A primitive becomes a stream only if it occupies bits. Integers with a zero bit size
     * (minimum equal to maximum) and unknown primitive kinds are dropped, while floats and strings
     * always count. Non-primitives recurse into their children in order, and a null child array
     * ends that branch.
     */
    private static void collectLeafTypes(DataType type, ArrayList<DataType> leaves) {
        if (type.isPrimitive()) {
            boolean convert;
            if (type instanceof DataTypeInteger)
                convert = ((DataTypeInteger)type).getBitSize()>0;
            else if (type instanceof DataTypeScaledInteger)
                convert = ((DataTypeScaledInteger)type).getBitSize()>0;
            else if (type instanceof DataTypeFloat)
                convert = true;
            else if (type instanceof DataTypeString)
                convert = true;
            else
                convert = false;
            
            if (convert) {
                leaves.add(type);
                return;
            }
        } else {
            DataType[] children = type.getChildren();
            if (children==null)
                return;
            
            for (DataType child:children)
                collectLeafTypes(child, leaves);
        }
    }
    
    @Override
    final String getTypeName() {
        return "CompressedVector";
    }

    @Override
    final boolean isPrimitive() {
        return false;
    }

    @Override
    final DataType[] getChildren() {
        return new DataType[] {prototype};
    }

    final long getFileOffset() {
        return fileOffset;
    }

    final long getRecordCount() {
        return recordCount;
    }

    final DataType[] getDataModel() {
        return dataModel;
    }

    /**
     * Linear search by name over the data model. With duplicate names the first match wins, and -1
     * means no match. getStream below does the same search but returns the type, or null.
     */
    final int indexOfStream(String k) {
        for (int i = 0; i < dataModel.length; i++) {
            DataType type = dataModel[i];
            if (type.getName().equals(k))
                return i;
        }
        return -1;
    }

    final DataType getStream(String k) {
        for (int i = 0; i < dataModel.length; i++) {
            DataType type = dataModel[i];
            if (type.getName().equals(k))
                return type;
        }
        return null;
    }
}
