package com.torvibex.app.ext.mapping.logging;

import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

import java.util.ArrayList;

/**
 * Log record exposing info, delivery and run_structure through the data-object property protocol.
 */
public final class DeliveryLogObject implements I_DataObject {

	// Properties.
	/** Definition of info property. */
	private static final DataPropertyDefinition infoDefinition = new DataPropertyDefinition("info", "inf", InfoLogObject.class.getCanonicalName(), false);
	/** Definition of delivery property. */
	private static final DataPropertyDefinition deliveryDefinition = new DataPropertyDefinition("delivery", "del", "9", false);
	/** Definition of run_structure property. */
	private static final DataPropertyDefinition runStructureDefinition = new DataPropertyDefinition("run_structure", "run", "9", false);
	
	/** Array of property definitions of this object. */
	private static final DataPropertyDefinition[] definitions  = {infoDefinition, deliveryDefinition, runStructureDefinition};
	
	
	/** Object info. */
	private InfoLogObject info;
	/** Delivery code. */
	private String delivery;
	/** Orbit Resource Structure code. */
	private String runStructure;
	
	
	/**
	 * Delivery log object.
	 * @param other Other object.
	 */
	public DeliveryLogObject(final DeliveryLogObject other){
		// Fields are copied by reference, so both objects share the same InfoLogObject.
		this.info = other.info;
		this.delivery = other.delivery;
		this.runStructure = other.runStructure;
	}
	
	/**
	 * Delivery log object.
	 * @param user Value used to create the object info.
	 * @param delivery Delivery code.
	 * @param runStructure Orbit Resource structure code.
	 */
	public DeliveryLogObject(final String user, final String delivery, final String runStructure){
		this.info = new InfoLogObject(user);
		this.delivery = delivery;
		this.runStructure = runStructure;
		// Only runStructure is normalised from null to an empty string; delivery may stay null.
		if(this.runStructure==null){
			this.runStructure = "";
		}
	}
	
	/**
	 * Delivery log object.
	 * @param initializer Initializer of the object.
	 * @throws Exception Exception occurred while initializing the object.
	 */
	public DeliveryLogObject(final I_DataObjectInitializer initializer) throws Exception{
		// Fields start null and are filled only by the initializer through setPropertyValue.
		initializer.setPropertyValues(this);
	}
	
	
	public final DataPropertyDefinitionList getPropertyDefinitions(){
		return new DataPropertyDefinitionList(0, definitions, null, null);
	}
	

	public final void getPropertyValue(final DataPropertyDefinition definition, final I_PropertyValueSetter valueSetter)
	throws PropertyNotFoundException{
		// Definitions are compared by identity, so only these static instances match. An equal but
		// distinct definition throws PropertyNotFoundException.
		if(definition==infoDefinition){
			valueSetter.setObject(this.info);
		}
		else if(definition==deliveryDefinition){
			valueSetter.setString(this.delivery);
		}
		else if(definition==runStructureDefinition){
			valueSetter.setString(this.runStructure);
		}
		else{
			throw new PropertyNotFoundException(definition);
		}
	}

	
	public final void setPropertyValue(final DataPropertyDefinition definition, final I_PropertyValueGetter valueGetter)
	throws PropertyNotFoundException, InvalidPropertyValueException{
		if(definition==infoDefinition){
			// This throws ClassCastException if the stored object is not an InfoLogObject.
			this.info = (InfoLogObject) valueGetter.getObject();
		}
		else if(definition==deliveryDefinition){
			this.delivery = valueGetter.getString();
		}
		else if(definition==runStructureDefinition){
			this.runStructure = valueGetter.getString();
		}
		else{
			throw new PropertyNotFoundException(definition);
		}
	}
	
	
	/**
	 * Get object info.
	 * @return Object info.
	 */
	public final InfoLogObject getInfo(){
		return this.info;
	}
	
	/**
	 * Get delivery code.
	 * @return Delivery code.
	 */
	public final String getDelivery(){
		return this.delivery;
	}
	
	/**
	 * Get Orbit Resource structure code.
	 * @return Orbit Resource structure code.
	 */
	public final String getRunStructure(){
		return this.runStructure;
	}
	
	
	/**
	 * Headers and objects must stay parallel, with the same order and count. The delivery code
	 * appears in neither. info must be non-null here.
	 */
	public final String[] getHeaders() {
		ArrayList<String> headers = new ArrayList<String>();
		// This header pairs with runStructure, the first entry of getObjects.
		headers.add("Mapping Resource Structure");
		// Info.
		String[] infoHeaders = this.info.getHeaders();
		for(int i=0;i<infoHeaders.length;i++){
			headers.add(infoHeaders[i]);
		}
		return headers.toArray(new String[] {});
	}

	
	public final String[] getObjects() {
		ArrayList<String> objects = new ArrayList<String>();
		// This must stay first to line up with the first header.
		objects.add(this.runStructure);
		// Info.
		String[] infoObject = this.info.getObjects();
		for(int i=0;i<infoObject.length;i++){
			objects.add(infoObject[i]);
		}
		return objects.toArray(new String[] {});
	}
	
	
}
