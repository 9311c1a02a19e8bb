package com.torvibex.orbitx.driver.dgn;

import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.tool.Strings;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.message.Message;

/**
 * This class reads the attributes of the MicroStation file
 * generating a list of the attributes.
 */
class DGNClassReader {
	/** Reference to the model reader */
	private DGNModelReader modelReader;
	/** Reference to the class key */
	private DataKey classKey;
	/** Reference to the class name */
	String className;
	/** Reference to the attribute set */
	private AttributeSetDefinition attributeSet;

	/** Reference to the primary class spatial model */
	Model primaryModel;
	/** Reference to the secondary class spatial model */
	Model secondaryModel;
	/** Reference to the tertiary class spatial model */
	Model tertiaryModel;

	/** Create a new reader
	 * @param modelReader Reference to the model reader
	 * @param classKey Reference to the class key
	 */
	DGNClassReader(DGNModelReader modelReader, DataKey classKey) {
		this.modelReader = modelReader;
		this.classKey = classKey;
		// A null class key stands for the default class: the name becomes "basic" and
		// getAttributeSet returns null.
		if (classKey!=null)
			className = classKey.getChild("Name").getValue();
		else
			className = "basic";
		attributeSet = null;
		primaryModel = null;
		secondaryModel = null;
		tertiaryModel = null;
	}

	/** Decode the given name (encoded parentheses are restored)
	 * @param name Name to decode
	 */
	static String decodeName(String name) {
		// Only names containing "__x" are rewritten, e.g. "Area__x0028__m2__x0029__" becomes
		// "Area(m2)".
		if (name.contains("__x")) {
			String buffer;
			buffer = Strings.replace(name, "__x0028__", "(");
			buffer = Strings.replace(buffer, "__x0029__", ")");
			name = buffer;
		}
		return name;
	}

	/** Read the attribute set
	 */
	final AttributeSetDefinition getAttributeSet() {
		int isPrimitive;
		DataKey key, child;
		AttributeSetDefinition attributeSet;
		String attrName, attrTypeName;
		int attrType;
		String name;

		if (classKey==null)
			return null;
		// The set is built on the first call and cached, so later calls return the same instance.
		if (this.attributeSet == null) {
			key = classKey;
			name = className;

			Message.print("DGNClassReader", "Creating attribute table for class '" + name + "'");
			attributeSet = new AttributeSetDefinition(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, name);
			// Add the properties
			for (DataKey property : key.getChildren("Properties")) {
				child = property;
				attrName = decodeName(child.getChild("Name").getValue());
				attrTypeName = child.getChild("TypeName").getValue();
				// A missing IsPrimitive child counts as 0 (not primitive); a non-numeric value
				// throws NumberFormatException.
				isPrimitive = Integer.parseInt(child.getChildValue("IsPrimitive", "0"));
				Message.print("DGNClassReader", " Adding attribute '" + attrName + "' of type '" + attrTypeName
						+ "', primitive? " + (isPrimitive != 0));
				// Non-primitive properties produce no attribute.
				if (isPrimitive == 0) {
					// can't record the attribute
				} else {
					// Attribute type codes: 0 none, 1 boolean, 4 int, 5 long, 7 double, 8 string
					attrType = 0;
					if (attrTypeName.equalsIgnoreCase("bool"))
						attrType = 1;
					if (attrTypeName.equalsIgnoreCase("int"))
						attrType = 4;
					if (attrTypeName.equalsIgnoreCase("long"))
						attrType = 5;
					if (attrTypeName.equalsIgnoreCase("double"))
						attrType = 7;
					if (attrTypeName.equalsIgnoreCase("string"))
						attrType = 8;
					// Type names other than the five above, compared ignoring case, keep code 0
					// and are dropped.
					if (attrType != 0)
						attributeSet.add(new AttributeDefinition(attrName, "", attrType, null));
				}
			}
			this.attributeSet = attributeSet;
		}
		return this.attributeSet;
	}
}
