package com.torvibex.app.ext.bi_report.model;

import com.torvibex.app.edl.util.DataObject;

import java.util.ArrayList;

/**
 * Rows of string values to insert, with their column metadata. Its DataObject keeps the four
 * metadata arrays in slots 0 to 3 and one row per slot from 4 on.
 */
public class InsertRecord {
	
	private String[] columnNames;
	private int[] columnLengths;
	private int[] columnTypes;
	private String[] indexColumnNames;
	
	private ArrayList<String[]> objects;
		
	/**
	 * Constructor
	 * @param columnNames
	 * @param columnLengths
	 * @param indexColumnNames
	 */
	public InsertRecord(String[] columnNames, Integer[] columnLengths, String[] indexColumnNames){	
		this.columnNames = columnNames;
		// Each length is unboxed, so a null entry throws NullPointerException. columnTypes stays
		// null until setColumnTypes is called.
		this.columnLengths = new int[columnLengths.length];
		for(int i = 0; i < columnLengths.length; i++){
			this.columnLengths[i] = columnLengths[i];
		}	
		this.indexColumnNames = indexColumnNames;	
		this.objects = new ArrayList<String[]>();
	}

	/**
	 * Constructor
	 * @param o, DataObject
	 */
	public InsertRecord(DataObject o){		
		this.columnNames = (String[])o.getArray(0);
		// getDataObject stores int[], not Integer[], so this cast matches what it writes.
		this.columnLengths = (int[])o.getArray(1);
		Object typeO = o.getArray(2);
		// Types and index names may be null, so slots 2 and 3 may hold null.
		if(typeO != null) {
			this.columnTypes = (int[])typeO;			
		}
		Object indextypeO = o.getArray(3);
		if(indextypeO != null) {
			this.indexColumnNames = (String[])indextypeO;
		}
		this.objects = new ArrayList<String[]>(); 
		// For example, a DataObject of size 7 yields three rows from slots 4, 5 and 6.
		for(int i = 4; i<o.size(); i++){
			String[] sOA = (String[])o.getArray(i);
			this.objects.add(sOA);
		}
	}

	/**
	 * Get dataobject
	 * @return DataObject, data object
	 */
	public DataObject getDataObject(){
		// For example, 3 rows give a DataObject of size 7.
		DataObject o = new DataObject(4+(objects.size()));
		o.setArray(0, this.columnNames);
		o.setArray(1, this.columnLengths);
		// Types and index names may be null: setObject keeps a null slot, setArray refuses it.
		o.setObject(2, this.columnTypes);
		o.setObject(3, this.indexColumnNames);
		for(int i = 0; i<objects.size(); i++){
			o.setArray(4+i, objects.get(i));
		}
		return o;
	}

	/**
	 * Get column names
	 * @return columnNames, column names
	 */
	public String[] getColumnNames(){
		return columnNames;
	}

	/**
	 * Get column lengths
	 * @return columnLengths, lengths
	 */
	public int[] getColumnLengths(){
		return columnLengths;
	}
	
	/**
	 * Get column types
	 * @return columnTypes, types
	 */
	public int[] getColumnTypes(){
		return columnTypes;
	}
		
	/**
	 * Get index columns
	 * @return indexColumnNames, index column names
	 */
	public String[] getIndexColumnNames(){
		return indexColumnNames;
	}

	/**
	 * Set column types
	 * @param types
	 */
	public void setColumnTypes(Integer[] types){
		// Replaces any earlier types. A null element throws NullPointerException when unboxed.
		this.columnTypes = new int[types.length];
		for(int i = 0; i< types.length; i++){
			this.columnTypes[i] = types[i];
		}
	}
		
	/**
	 * Add objects
	 * @param object
	 */
	public void addObjects(String[] object){
		this.objects.add(object);
	}

	public int size(){
		return objects.size();
	}
	
	/**
	 * Get object
	 * @param index
	 * @return string[], objects
	 */
	public String[] get(int index){
		return objects.get(index);
	}

}
