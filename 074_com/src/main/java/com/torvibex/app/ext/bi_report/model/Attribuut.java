package com.torvibex.app.ext.bi_report.model;

import com.torvibex.app.edl.util.DataObject;

/**
 * One attribute of a row: field, type code, value, length and index flag. Its DataObject holds
 * these in slots 0 to 4 in that order.
 */
public class Attribuut {

	private String field;
	private int type;
	private String value;
	private int length;
	private boolean indexAttribuut;

	/**
	 * Constructor
	 * 
	 * @param field
	 * @param type
	 * @param value
	 * @param length
	 * @param indexAttribuut
	 */
	public Attribuut(String field, int type, String value, int length,
			boolean indexAttribuut) {
		this.field = field;
		this.type = type;
		this.value = value;
		this.length = length;
		this.indexAttribuut = indexAttribuut;
	}

	/**
	 * Constructor
	 * 
	 * @param field
	 * @param value
	 * @param length
	 * @param indexAttribuut
	 */
	public Attribuut(String field, String value, int length,
			boolean indexAttribuut) {
		// Type -1 is passed when no type is given.
		this(field, -1, value, length, indexAttribuut);
	}

	/**
	 * Constructor
	 * 
	 * @param field
	 * @param value
	 */
	public Attribuut(String field, String value) {
		// Defaults are type -1, length 255 and not an index attribute.
		this(field, -1, value, 255, false);
	}

	/**
	 * Constructor
	 * 
	 * @param o
	 */
	public Attribuut(DataObject o) {
		// Reads the slots in the order getDataObject writes them. Changing either order breaks the
		// round trip.
		this.field = o.getString(0);
		this.type = o.getInt(1);
		this.value = o.getString(2);
		this.length = o.getInt(3);
		this.indexAttribuut = o.getBoolean(4);
	}

	/**
	 * Get data object
	 * 
	 * @return DataObject, data object
	 */
	public DataObject getDataObject() {
	
		DataObject o = new DataObject(5);
		
		o.setString(0, field);
		o.setInt(1, type);
		o.setString(2, value);
		o.setInt(3, length);
		o.setBoolean(4, indexAttribuut);
		return o;
	}

	/**
	 * Get field name
	 * 
	 * @return field, field name
	 */
	public String getField() {
		return field;
	}

	/**
	 * Get type
	 * 
	 * @return Type, type
	 */
	public int getType() {
		return type;
	}

	/**
	 * Get value
	 * 
	 * @return Value, value
	 */
	public String getValue() {
		return value;
	}

	/**
	 * Get length
	 * 
	 * @return length, length
	 */
	public int getLength() {
		return length;
	}

	/**
	 * Get indexAttribuut
	 * 
	 * @return indexAttribuut, indexAttribuut
	 */
	public boolean isIndexAttribuut() {
		return indexAttribuut;
	}

}
