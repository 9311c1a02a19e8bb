/*
 * Holds an ordered list of Attribuut values and converts it to and from a DataObject whose slot i
 * holds the nested DataObject of attribute i.
 */
package com.torvibex.app.ext.bi_report.model;

import com.torvibex.app.edl.util.DataObject;

import java.util.ArrayList;

public class RowAttributes {

	private ArrayList<Attribuut> attributes = new ArrayList<Attribuut>();


	/**
	 * Constructor
	 */
	public RowAttributes(){
	}

	/**
	 * Constructor
	 * @param o
	 */
	public RowAttributes(DataObject o){
		// Reads every slot as a nested DataObject, so an empty DataObject gives an empty row.
		for(int i = 0; i<o.size(); i++){
			Attribuut attribuut = new Attribuut(o.getDataObject(i));
			this.attributes.add(attribuut);
		}
	}

	/**
	 * Get dataobject
	 * @return DataObject, data object
	 */
	public DataObject getDataObject(){
		// Sized to the list so slot order keeps attribute order for the round trip through the
		// DataObject constructor.
		DataObject o = new DataObject(this.attributes.size());
		for(int i=0; i<this.attributes.size(); i++){
			o.setDataObject(i, this.attributes.get(i).getDataObject());
		}
		return o;
	}

	/**
	 * Add attributes
	 * @param attribuut, Attribuut
	 */
	public void addAttributes(Attribuut attribuut){
		this.attributes.add(attribuut);
	}

	/**
	 * Get attributes
	 * @return attributes
	 */
	public ArrayList<Attribuut> getAttributes(){
		return this.attributes;
	}


}
