package com.torvibex.tool.datakey;

import com.torvibex.tool.Colors;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.message.Message;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Properties;

/**
 * This class is used to list key/value pairs in a hierarchical structure.
 * Keys can have 0 or more child keys that are arrays of DataKey objects.
 */
public final class DataKey {
	/**
	 * Program is being written to read the key value as an array.
	 * This provides a hint for writing the value as an array.
	 */
	public final static int VALUE_TYPE_ARRAY = 1 << 10;
    /**
     * The name is never null, while the value may be. The children list always exists, and the
     * parent is null for a top-level key.
     */
    private String	      	name;
    private String          value;
    private int             valueType;
    private DataKey         parent;
    private ArrayList<DataKey>	children;

/****************************************************************************************************
    ******************************************* Constructeurs ******************************************
    ****************************************************************************************************/

    /**
     *  Default constructor
     *  @param name name for the data key
     *  @param value value for the data key
     */
    public DataKey(String name, String value) {
        // setName rejects a null name, so construction fails with one. A null value is accepted.
        setName(name);
        setValue(value);	
        // Zero means no format hint. Flags such as VALUE_TYPE_ARRAY (1 << 10, i.e. 1024) are
        // combined with OR.
        valueType = 0;
        parent = null;
        children = new ArrayList<DataKey>();
    }

/****************************************************************************************************
    ******************************************* Méthodes publiques *************************************
    ****************************************************************************************************/	
	
    /**
     *  Report the name for the data key
     *  @return the name for the data key
     */
    public final String getName() {
        return name;
    }

    /**
     *  Select the name for the data key
     *  @param name name for the data key
     */
    public final void setName(String name) {
        if (name == null) {
            throw new IllegalArgumentException("DataKey : Name may not be null");
        }
        this.name = name;
    }

    /**
     *  Report the value for the data key
     *  @return the value for the data key
     */
    public final String getValue() {
        return value;
    }

    /**
     *  Select the value for the data key
     *  @param value value for the data key
     */
    public final void setValue(String value) {
        this.value = value;
    }

    /**
     * Return the value type, indicating how the value is formatted.
     * @return the value type.
     */
    public final int getValueType() {
		return valueType;
    }

    /**
     * Set the value type, indicating how to format the value.
     * Use the bitwise OR operator to combine more than one type.
     * @param valueType the value type.
     * @return a reference to this object.
     */
    public final DataKey setValueType(int valueType) {
		// This replaces the whole type rather than adding a bit. Combine flags with, e.g.,
		// setValueType(getValueType() | VALUE_TYPE_ARRAY).
		this.valueType = valueType;
		return this;
    }

    /**
     * Report the parent for the data key
     * @return the parent for the data key
     */
    public final DataKey getParent() {
        return parent;
    }

    /**
     * Select the parent for the data key
     * @param parent parent for the data key
     */
    public final void setParent(DataKey parent) {
        // This only sets the link. The key is not added to the parent's children.
        this.parent = parent;
    }

    /**
     * Return the boolean value for the key.  This simply
     * parses true or false from the value (ignoring case), or 1 or 0.  If 
     * the value cannot be determined, the defaultVal is returned.
     * @param defVal the default value returned when the key value is not a boolean
     * @return the data key value as a boolean
     */
	public final boolean getBooleanValue(boolean defVal) {
		// "TRUE" and "False" match ignoring case, while "1" and "0" must match exactly. Anything
		// else, such as "yes" or " 1", yields defVal.
		if (value == null) {
		    return defVal;
		}
		if (Strings.equalsIgnoreCase(value, "true")) {
		    return true;
		}
		if (Strings.equalsIgnoreCase(value, "false")) {
		    return false;
		}
		if (Strings.equals(value, "1")) {
		    return true;
		}
		if (Strings.equals(value, "0")) {
		    return false;
		}
		return defVal;
    }

    /**
     * Return the byte value for the key.  This simply
     * parses byte values and will return the default value
     * if the value parameter is not a number.
     * @param defVal the default to return if a byte value cannot be determined
     * @return the data key value as an byte
     */
    public final byte getByteValue(byte defVal) {
		// The numeric getters pass the raw value to Numbers. No trimming or other preparation is
		// done here.
		return Numbers.getByte(value, defVal);
    }

    /**
     * Return the short value for the key.  This simply
     * parses short values and will return the default value
     * if the value parameter is not a number.
     * @param defVal the default to return if a short value cannot be determined
     * @return the data key value as an short
     */
    public final short getShortValue(short defVal) {
		return Numbers.getShort(value, defVal);
    }

    /**
     * Return the int value for the key.  This simply
     * parses integer values and will return the default value
     * if the value parameter is not a number.
     * @param defVal the default to return if an int value cannot be determined
     * @return the data key value as an int
     */
    public final int getIntValue(int defVal) {
		return Numbers.getInteger(value, defVal);
    }

    /**
     * Return the long value for the key.  This simply
     * parses long values and will return the default value
     * if the value parameter is not a number.
     * @param defVal the default to return if a long value cannot be determined
     * @return the data key value as an long
     */
    public final long getLongValue(long defVal) {
		return Numbers.getLong(value, defVal);
    }

    /**
     * Parses the value and returns a double.
     * this simply parses floating point values and will return the default value
     * if the value parameter is not a number.
     * @param defVal value to use when the key value is not a number.
     * @return the double value for the key.
     */
    public final double getDoubleValue(double defVal) {
		return Numbers.getDouble(value, defVal);
    }

    /**
     * Return the float value for the Datakey.
     * Parses the value and returns a float.  The defVal
     *  is returned when the value cannot be parsed.
     * @param defVal value to use when the key value is not a number.
     * @return the float value for the key.
     */
    public final float getFloatValue(float defVal) {
		return Numbers.getFloat(value, defVal);
    }

    /**
     * Returns the string value for the object.
     * If the string is null, defValue is returned.
     * @param defValue default to return if a string value is actually null.
     * @return the Datakey string value.
     */
    public final String getStringValue(String defValue) {
		// Only null falls back to the default. An empty string is returned as it is.
		if (value == null) {
			return defValue;
		}
		return value;
    }

    /**
     * Return the color value for the key, given a default color.
     * @param c default color value to return if key value cannot be converted to a color
     * @return the data key value as a color
     */
    public final Color getColorValue(Color c) {
		return Colors.parseColor(value, c);
    }

    /**
     * Set the value of the key, given a color.
     * @param c color value to set.
     */
    public final void setColorValue(Color c) {
		// A null color is stored as "", not null, so getStringValue then returns "" rather than
		// its default.
		value = (c == null ? "" : Colors.toString(c));
    }

    /**
     *  Generic method to add a child to this DataKey object
     *  @param newKey child to add
     *  @return the data key to add
     */
    public final DataKey addChild(DataKey newKey) {
        // The parent link is set before the key is listed. A key already under another parent is
        // not removed from that parent's list.
        newKey.setParent(this);	
        children.add(newKey);
        return newKey;
    }

    /**
     * Add a list of DataKey object as children.
     * @param newKeys list of children to add
     */
    public final void addChildren(DataKey[] newKeys) {
        for (int i = 0; i < newKeys.length; i++) {
            addChild(newKeys[i]);
        }
    }
    
    /**
     * Remove a specific child from this DataKey object
     * @param key key to remove
     */
    public final void removeChild(DataKey key) {
        // DataKey does not override equals, so this removes the first entry that is this same
        // object. The removed key keeps its parent link.
        children.remove(key);
    }

    /**
     * Remove a list of chldren keys.
     * @param keys an array of keys to remove.
     */
    public final void removeChildren(DataKey[] keys) {
        for (int i = 0; i < keys.length; i++) {
            removeChild(keys[i]);
        }
    }

    /**
     * Remove all children.
     */
    public final void clearChildren() {
        // A fresh list replaces the old one. Arrays returned earlier are unaffected, and the old
        // children keep their parent links.
        children = new ArrayList<DataKey>();
    }

    /**
     * Return the number of children for this key.  This number can
     * be 0 or there could be other children.
     * @return the number of children under the key.
     */
    public final int getChildCount() {
        return children.size();
    }

    /**
     * Return the child at the given index.
     * @return the child at the index.
     * @param i index of interest
     */
    public final DataKey getChildAt(int i) {
        // An index outside 0..getChildCount()-1 throws IndexOutOfBoundsException.
        return children.get(i);
    }

    /**
     * List the children
     * @return the children as an array of DataKey objects
     */
    public final DataKey[] listChildren() {
        // This is a new array, so changing it does not alter the children.
        return children.toArray(new DataKey[0]);
    }

    /**
     * List only the distinct names of children keys under this key.
     * @return the distinct names of children keys under this key.
     */
    public final String[] getChildNames() {
    	// Duplicates are found with equals, which is case sensitive. "Color" and "color" both
    	// appear even though lookups by name ignore case.
    	ArrayList<String> list = new ArrayList<String>();
    	for (int i = 0; i < children.size(); i++) {
    		String childName = children.get(i).getName();
    		if (list.indexOf(childName) < 0) {
    			list.add(childName);
    		}
    	}
    	return list.toArray(new String[list.size()]);
    }
    
    /**
     * Return the DataKey objects with the matching name
     * @param childName the key name to match when finding the children
     * @return the DataKey objects with the matching name
     */
    public final DataKey[] getChildren(String childName) {
        ArrayList<DataKey> ret = new ArrayList<DataKey>();
        DataKey dk;
        int size = children.size();
        for (int i = 0; i < size; i++) {
            dk = children.get(i);
            // Names are compared ignoring case, and matches keep the order of the children list.
            if (Strings.equalsIgnoreCase(childName, dk.getName())) {
                ret.add(dk);
            }
        }
        return ret.toArray(new DataKey[0]);
    }
    
    /**
     * Return the first DataKey object with the matching name
     * @param childName the key name to match when finding the child
     * @return the first DataKey object with the matching name
     */
    public final DataKey getFirstChild(String childName) {
        DataKey dk;
        int size = children.size();
        for (int i = 0; i < size; i++) {
            dk = children.get(i);
            if (Strings.equalsIgnoreCase(childName, dk.getName())) {
                return dk;
            }
        }
        return null;
    }

    /**
     * Get the DataKey objects under all keys with the specified name.
     * @param childName the key name to match when finding the grand children.
     * @return the matching list of DataKey objects.
     */
    public final DataKey[] getGrandChildren(String childName) {
        // Children of every matching child are collected into one flat array, in child order.
        ArrayList<DataKey> ret = new ArrayList<DataKey>();
        DataKey dk;
        DataKey[] children2;
        int size = this.children.size();
        for (int i = 0; i < size; i++) {
	    dk = children.get(i);
	    if (Strings.equalsIgnoreCase(childName, dk.getName())) {
		children2 = dk.listChildren();
		for (DataKey children11 : children2) {
		    ret.add(children11);
		}
	    }
        }
        return ret.toArray(new DataKey[0]);
    }

    /**
     * Return a list of keys matching the path given the
     * beginning key.  The path key are separated by a '/'.  if
     * any key in the path is not found, a list of 0 keys will
     * be returned.  An array list is used to track the keys
     * found during the search.
     *
     * @param path the path of DataKey names to walk during the search.
     * @return an array of DataKey objects matching the path
     */
    public final DataKey[] getChildrenWithPath(String path) {
		// Example: "layer/style" returns every "style" child of every "layer" child of this key.
		String[] pathParts = Strings.split(path, "/");
		DataKey[] curNodes, nextNodes;
		// With no path parts the result is empty rather than this key.
		if (pathParts.length == 0) {
		    return (new DataKey[0]);
		}
	
		// The management of the arraylists is used to cut down on the number of arrays that need to be
		// (re)allocated when doing deep searches. 
		ArrayList<DataKey> list = new ArrayList<DataKey>(); // placeholder for current nodes
		list.add(this);
		for (String nextName : pathParts) {
		    // Each pass replaces the current set with all matches one level down. Once a pass
		    // finds nothing, the remaining passes stay empty.
		    curNodes = list.toArray(new DataKey[0]);
		    list.clear();
		    for (DataKey curNode : curNodes) {
			nextNodes = curNode.getChildren(nextName);
			for (DataKey nextNode : nextNodes) {
			    list.add(nextNode);
			}
	    	}
	    	// List should be populated with the next pass of matches
		}
		curNodes = list.toArray(new DataKey[0]);
		return curNodes;
    }

    /**
     * Return the first DataKey object matching the path.
     * @param path the path of DataKey names, where path keys are separated by '/'.
     * @return the first DataKey object matching the path.
     */
    public final DataKey getChildWithPath(String path) {
	DataKey[] keys = getChildrenWithPath(path);
	if (keys.length == 0) {
	    return null;
	}
	else {
	    // This returns the first match in child order at each level.
	    return keys[0];
	}
    }
    
    /**
     * Return the DataKey object with the matching name.
     * @param childName the name to match when finding the child
     * @return the DataKey object or null if not found or the name cannot be uniquely matched
     */
    public final DataKey getChild(String childName) {
    	// Both no match and more than one match return null, so callers cannot tell the two apart.
    	DataKey dk, retDk = null;
        for (int i = 0; i < children.size(); i++) {
            dk = children.get(i);
            if (Strings.equalsIgnoreCase(childName, dk.getName())) {
          	  if (retDk != null) {
          	    return null;
          	  }
            retDk = dk;
          }
        }
        return retDk;
    }  

    /**
     * Return true if the child key exists, given the DataKey name.
     * The name is matched ignoring case and must be unique.
     * @param childName the name to match when finding the child
     * @return true if the child is found
     */
    public final boolean hasChild(String childName) {
		// This is false when two or more children share the name.
		if (getChild(childName) != null) {
		    return true;
		}
		return false;
    }

    /**
     * Set value for child key with given name.
     * If the DataKey was found, the value is set.  Otherwise, a child
     * DataKey is created and added to the children.
     * @param childName the name to match when finding the child
     * @param childValue value to set for the child key.
     * @return the child key after setting the value.
     */
    public final DataKey setChildValue(String childName, String childValue) {
    	// If two or more children already share the name, getChild returns null and yet another
    	// child is added instead of one being updated.
    	DataKey dk = getChild(childName);
    	if (dk == null) {
    		dk = addChild(new DataKey(childName, childValue));
    	}
    	else {
    		dk.setValue(childValue);
    	}
    	return dk;
    }
   
    /**
     * Return the value of the child key matching the name.  If the child key
     * cannot be found, the default value is returned
     * @param childName the name to match when finding the child
     * @param defValue default value to return if the child or its value cannot be found.
     * @return the value of the child key matching the name or defValue if 
     * the value could not be found.
     */
    public final String getChildValue(String childName, String defValue) {
    	// The default is returned when the child is missing, not unique, or has a null value.
    	DataKey dk = getChild(childName);
    	if (dk == null) {
            return defValue;
        }
    	return dk.getStringValue(defValue);
    }   

    /**
     *  Convenience method to get the value of a direct child of the data
     *  key, given the child's name and a default value.
     *  @param childName child name of interest
     *  @param defVal default value to return if child cannot be found
     *  @return the boolean value of the child data key
     */
    public final boolean getChildBooleanValue(String childName, boolean defVal) {
        // The typed child getters return the default when the child is missing or not unique.
        DataKey dk = getChild(childName);
        if (dk == null)
            return defVal;
            else return dk.getBooleanValue(defVal);
    }

    /**
     *  Convenience method to get the value of a direct child of the data
     *  key, given the child's name and a default value.
     *  @param childName child name of interest
     *  @param defValue default value to return if child cannot be found
     *  @return the byte value of the child data key
     */
    public final byte getChildByteValue(String childName, byte defValue) {
        DataKey dk = getChild(childName);
        if (dk == null) {
            return defValue;
        }
        return dk.getByteValue(defValue);
    }       

    /**
     *  Convenience method to get the value of a direct child of the data
     *  key, given the child's name and a default value.
     *  @param childName child name of interest
     *  @param defValue default value to return if child cannot be found
     *  @return the short value of the child data key
     */
    public final short getChildShortValue(String childName, short defValue) {
        DataKey dk = getChild(childName);
        if (dk == null) {
            return defValue;
        }
        return dk.getShortValue(defValue);
    }        

    /**
     *  Convenience method to get the value of a direct child of the data
     *  key, given the child's name and a default value.
     *  @param childName child name of interest
     *  @param defVal default value to return if child cannot be found
     *  @return the int value of the child data key
     */
    public final int getChildIntValue(String childName, int defVal) {
        DataKey dk = getChild(childName);
        if (dk == null) {
            return defVal;
        }
        return dk.getIntValue(defVal);
    }

    /**
     *  Convenience method to get the long value of a direct child of the data
     *  key, given the child's name and a default value.
     *  @param childName child name of interest
     *  @param defVal default value to return if child cannot be found
     *  @return the long value of the child data key
     */
    public final long getChildLongValue(String childName, long defVal) {
        DataKey dk = getChild(childName);
        if (dk == null) {
            return defVal;
        }
        return dk.getLongValue(defVal);
    }    

    /**
     *  Convenience method to get the float value of a direct child of the data
     *  key, given the child's name and a default value.
     *  @param childName child name of interest
     *  @param defVal default value to return if child cannot be found
     *  @return the float value of the child data key
     */
    public final float getChildFloatValue(String childName, float defVal) {
        DataKey dk = getChild(childName);
        if (dk == null) {
            return defVal;
        }
        return dk.getFloatValue(defVal);
    }
    
    /**
     *  Convenience method to get the double value of a direct child of the data
     *  key, given the child's name and a default value.
     *  @param childName child name of interest
     *  @param defVal default value to return if child cannot be found
     *  @return the double value of the child data key
     */
    public final double getChildDoubleValue(String childName, double defVal) {
        DataKey dk = getChild(childName);
        if (dk == null) {
            return defVal;
        }
        return dk.getDoubleValue(defVal);
    }  

    /**
     * Return an array of double values for all entries matching the given child name.
     * @param childName the child name to find in child keys.
     * @return the value of the child keys as a double array.
     */
    public final double[] getChildDoubleValues(String childName) {
        DataKey[] keys = getChildren(childName);
        double[] values = new double[keys.length];
        for (int i = 0; i < values.length; i++) {
            // Unlike the other getters there is no default here. A null value throws
            // NullPointerException and non-numeric text throws NumberFormatException.
            values[i] = Double.parseDouble(keys[i].getValue());
        }
        return values;
    }
    
    /**
     *  Convenience method to get the color value of a direct child of the data
     *  key, given the child's name and a default value.
     *  @param childName child name of interest
     *  @param defVal default value to return if child cannot be found
     *  @return the color value of the child data key
     */
    public final Color getChildColorValue(String childName, Color defVal) {
        DataKey dk = getChild(childName);
        if (dk == null) {
            return defVal;
        }
        return dk.getColorValue(defVal);
    }

    /**
     * Return a string array of all the child values.
     * @return array of all child values
     */
    public final String[] getChildStringValues() {
    	ArrayList<String> list = new ArrayList<String>();
    	for (int i = 0; i < children.size(); i++) {
            // Every child contributes one entry whatever its name, and null values stay null in
            // the array.
            list.add(children.get(i).getValue());
    	}
    	return list.toArray(new String[list.size()]);
    }
    
    /**
     * Return the depth of this data key with 0 for no parent (top-level),
     * 1 for one parent up the tree, and so on.
     * @return the depth of the data key.
     */
    public final int depth() {
		// Example: the child of a top-level key's child returns 2.
		int depth = 0;
		DataKey cur = this;
		while (cur.getParent() != null) {
		    depth++;
		    cur = cur.getParent();
		}
		return depth;
    }

    /**
     * Each key contributes its full path as the property name. With separator "." a key "b" under
     * "a" becomes "a.b", and a null value is stored as "".
     */
    private void appendProperties(Properties p, String prefix, String separator) {
        // Create a complete name with all parent keys included and joined by the separator
        String val = getValue();
        if (val == null) {
            val = "";
        }

		// Siblings with the same name produce the same property name, so the last one written
		// wins.
		p.setProperty(prefix + getName(), val);
		String newPrefix = prefix + getName() + separator;
		for (DataKey dk : children) {
		    dk.appendProperties(p, newPrefix, separator);
		}
    }

    /**
     * Convert all key/value pairs under this key and all children to a Properties object.
     * @param separator string used to separate a parent key and child key.
     * @return the Properties object representing the key/value pairs
     */
    public final Properties toProperties(String separator) {
    	Properties p = new Properties();
    	// This key's own name and value are left out, and child names start without a prefix.
    	for (DataKey dk : children) {
    		dk.appendProperties(p, "", separator);
    	}
    	return p;
    }

    /**
     * Print the key and value, indented by the given number of spaces,
     * followed by all children with one more space of indentation.
     * This is a support routine for {@link #print()}.
     * @param indent number of spaces to indent
     */
    private void printIndented(int indent) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < indent; i++) {
			sb.append(" ");
		}
		sb.append(getName());
		sb.append("=");
		// A null value is printed as "null".
		sb.append(getValue());
		Message.print("DataKey", sb.toString());
		for (int i = 0; i < getChildCount(); i++) {
			DataKey dk = getChildAt(i);
			dk.printIndented(indent + 1);
		}
    }

    /**
     * Print the keys and values, indenting each level by one space.
     */
    public final void print() {
		printIndented(0);
    }

    /**
     * Each entry is followed by a line break.
     */
    private void appendPrint(StringBuffer outputBuffer, int indent) {
		for (int i = 0; i < indent; i++) {
			outputBuffer.append(" ");
		}
		outputBuffer.append(getName());
		outputBuffer.append("=");
		outputBuffer.append(getValue());
		outputBuffer.append("\n");
	
		for (int i = 0; i < getChildCount(); i++) {
			DataKey sk = getChildAt(i);
			sk.appendPrint(outputBuffer, indent + 1);
		}
    }

    /**
     * Return the display of keys and values as a string.
      */
    public final String getPrint() {
		StringBuffer sb = new StringBuffer();
		appendPrint(sb, 0);
		return sb.toString();
    }

    private void appendPrintLines(ArrayList<String> list, int indent, int indentStep) {
		StringBuffer sb = new StringBuffer();
		// Each level is indented by indent*indentStep spaces, e.g. depth 2 with step 4 gives 8.
		for (int i = 0; i < (indent*indentStep); i++) {
			sb.append(" ");
		}
		sb.append(getName());
		sb.append("=");
		sb.append(getValue());
		list.add(sb.toString());
	
		for (int i = 0; i < getChildCount(); i++) {
			DataKey dk = getChildAt(i);
			dk.appendPrintLines(list, indent + 1, indentStep);
		}
    }

    /**
     * Return the lines of the DataKey hierarchy as an ArrayList of strings.
     * The indentation must be specified for each level.
     * The resulting ArrayList will need to be converted to a string array
     * using something like:
     *
     * <blockquote><pre>
     * list.toArray(new String[list.size()]);
     * </pre></blockquote>
     * @param indentStep the number of spaces to use for each indentation level.
     * @return the ArrayList of String objects for each DataKey in the hierarchy.
     */
    public final ArrayList<String> getPrintLines(int indentStep) {
		ArrayList<String> list = new ArrayList<String>();
		appendPrintLines(list, 0, indentStep);
		return list;
    }

/****************************************************************************************************
    ******************************************* Méthodes surchargées ***********************************
    ****************************************************************************************************/	
	/**
     *  Printable version of the data key 
     *  @return printable string of the data key
     */
    @Override
    public final String toString() {
        return "[DataKey:name='" + name + "',value='" + value + "',childcount=" + getChildCount() + "]";
    }
    
}
