package com.torvibex.app.ext.bi_report.client;

import com.torvibex.app.ext.bi_report.model.BIParameters;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;

/**
 * Een ConversionOperationAIM is een XML-conversie voor enkel AIM (geen UTIL).
 * <p>
 */
public class ConversionOperationAIM {
	
	/** Dit is een instantie van de ReportsBIXML class. */
	private ReportsBIXML reports = null;
	
	
	/**
	 * Instantieert een nieuw ConversionOperationAIM object.
	 * 
	 * @param reports
	 * 		Dit is een instantie van de ReportsBIXML class.
	 * 
	 */
	public ConversionOperationAIM(ReportsBIXML reports) {
		
		this.reports = reports;
	}
	
	/**
	 * Converteert het model naar een XML-structuur.
	 * 
	 * @param filename
	 * 		De bestandsnaam.
	 * @param model
	 * 		Hiermee bedoelen we het model.
	 * @param geomSetName
	 * 		Hiermee bedoelen we de Attribute Set Name0 van het model.
	 * @param dateFields
	 * 		Hierin bevinden zich de datum-velden.
	 * @param hourMinuteFields
	 * 		Hierin bevinden zich de uur-minuut-velden (tijd).
	 * @param config
	 * 		Hierin bevinden zich de configuraties.
	 * 
	 * @return de XML als DataKey.
	 * 
	 * @exception Exception
	 * 		Bij een fout tijdens de conversie.
	 * 
	 */
	public DataKey makeConversion(String filename, Model model, String geomSetName, ArrayList<String> dateFields, ArrayList<String> hourMinuteFields, ConfigurationReportBIXML config) throws Exception {
		
		DataKey rootKey = new DataKey("Root", "");
		
		ModelDefinition def = model.getDefinition();
		AttributeSetDefinition setDef = def.findAttributeSet(geomSetName);
		
		// An unknown attribute set yields an empty root without rows rather than an error.
		if(setDef == null) {
			
			return rootKey;
		}
		
		// Row IDs are one running counter over all records of all objects, starting at 1. An
		// object with three records gives three consecutive IDs that share one object ID.
		int id = 1;
		
		int attributeCount = setDef.size();
		Message.print("ConversionOperationAIM", "Aantal objecten in het model is gelijk aan : " + model.getObjectCount());
		
		for(int i = 0; i < model.getObjectCount(); i++) {
			
			SpatialInformationObject obj = model.getObject(i);
			long objectId = obj.getObjectId();
	        
	        // One object can hold several records of this set, and each record becomes its own
	        // Row.
	        AttributeSet[] attribs = obj.getAttributeSets(null, def, setDef);
	        for(int z = 0; z < attribs.length; z++) {
	          
	        	DataKey recordKey = new DataKey("Row", "");
	          
	        	AttributeSet attribSet = attribs[z];
	          
	        	recordKey.addChild(new DataKey(BIParameters.PARAMETER_ID, "" + id));
	        	id++;
        		recordKey.addChild(XMLConversion.getKey(BIParameters.PARAMETER_BI_XML_OBJECT_ID, "" + objectId));
        	
        		// Every attribute of the set is written, in definition order. No check against the
        		// configured attribute names is made here.
        		for(int l = 0; l < attributeCount; l++) {
        		
	        		AttributeDefinition attribDef = setDef.get(l);
	        		String attribName = attribDef.getName();
	        		Object attribObject = attribSet.getObject(obj, setDef, attribName, null);
	        		
	        		// A null value is passed on unconverted, so its key is still written.
	        		if(attribObject == null) {
		        		
	        			recordKey.addChild(XMLConversion.getKey(attribName, attribObject));
	        		} else {
		        		
	        			String conversie = null;
		        		
	        			// A name found in both lists is formatted as a date, because the date
	        			// check comes first.
	        			if(dateFields.contains(attribName)) {
		        			
	        				conversie = XMLConversion.getIOSFormaatAIM(attribObject.toString());
	        			
	        			} else if(hourMinuteFields.contains(attribName)) {
		      	    		
		      	    		conversie = XMLConversion.convertHourMinutes(attribObject.toString());
		      	    	
	        			} else {
		      	    		
	        				conversie = XMLConversion.getXMLString(attribObject.toString());
		      	    	}
		        		
	        			recordKey.addChild(XMLConversion.getKey(attribName, conversie));
	        		}
        		}
        		
        		rootKey.addChild(recordKey);
			}
		}
		
		return rootKey;
	}
}
