package com.torvibex.app.ext.bi_report.client;

import com.torvibex.app.ext.bi_report.model.BIParameters;
import com.torvibex.app.ext.bi_report.model.ObjectCategories;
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
 * Een ConversionOperationAVL is een XML-conversie voor enkel AVL (in combinatie met UTIL).
 * <p>
 */
public class ConversionOperationAVL {
	
	/** Dit is een instantie van de ReportsBIXML class. */
	private ReportsBIXML reports = null;
	
	
	/**
	 * Instantieert een nieuw ConversionOperationAVL object.
	 * 
	 * @param reports
	 * 		Dit is een instantie van de ReportsBIXML class.
	 * 
	 */
	public ConversionOperationAVL(ReportsBIXML reports) {
		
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
		
		if(setDef == null) {
			
			return rootKey;
		}
		
		// Row IDs are one running counter over all records of all objects, starting at 1.
		int id = 1;
		
		int attributeCount = setDef.size();
		Message.print("ConversionOperationAVL", "Aantal objecten in het model is gelijk aan : " + model.getObjectCount());
		
		// Categories are fetched once per conversion, outside the object loop, and reused for
		// every record.
		ArrayList<ObjectCategories> categorieen = reports.getBIReportClient().getObjectCategories(config);
		Message.print("ConversionOperationAVL", "Aantal Object-categories : " + categorieen.size());
		
		for(int i = 0; i < model.getObjectCount(); i++) {
			
			SpatialInformationObject obj = model.getObject(i);
			long objectId = obj.getObjectId();
	        
	        AttributeSet[] attribs = obj.getAttributeSets(null, def, setDef);
	        for(int z = 0; z < attribs.length; z++) {
	          
	        	DataKey recordKey = new DataKey("Row", "");
	          
	        	AttributeSet attribSet = attribs[z];
	          
	        	recordKey.addChild(new DataKey(BIParameters.PARAMETER_ID, "" + id));
	        	id++;
        		recordKey.addChild(XMLConversion.getKey(BIParameters.PARAMETER_BI_XML_OBJECT_ID, "" + objectId));
        	
        		for(int l = 0; l < attributeCount; l++) {
        		
	        		AttributeDefinition attribDef = setDef.get(l);
	        		String attribName = attribDef.getName();
	        		Object attribObject = attribSet.getObject(obj, setDef, attribName, null);
	          	    
	        		// A categorised attribute adds one key per matching category. The key is named
	        		// after the category field and holds the mapped value, not the raw one.
	        		if (reports.getBIReportClient().hasObjectCategories(categorieen, attribName)) {
	          	    
	        			for(int m = 0; m < categorieen.size(); m++) {
	          	    	    
	        				ObjectCategories categorie = categorieen.get(m);
	          	    	    String objectAttribName = categorie.getAttributeName();
	        				if(objectAttribName.equals(attribName)) {
	        					
	        					String categoryField = categorie.getCategoryField();
	        					
	        					if(attribObject == null) {
		        		    		
	        						recordKey.addChild(XMLConversion.getKey(categoryField, attribObject));
	        					} else {
		        					
	        						String waarde = reports.getBIReportClient().getValueObjectCategorie(categorie, attribObject.toString());
		        					recordKey.addChild(XMLConversion.getKey(categoryField, waarde));
	        					}
	          	    	  	}
	        	        }
	        	    }
	        		
	        		// This check is independent of the category branch. An attribute that is both
	        		// categorised and configured is therefore written twice: under the category
	        		// field and under its own name. Attributes that are neither are left out of
	        		// the Row.
	        		if (config.containsAttributeName(attribName)) {
	        			
	        			if(attribObject == null) {
		        		
	        				recordKey.addChild(XMLConversion.getKey(attribName, attribObject));
	        			} else {
		        		
	        				String conversie = null;
			        		
	        				if(dateFields.contains(attribName)) {
			        			
	        					// Apart from this AVL date routine and the filters above, values
	        					// are converted the same way as in the AIM conversion.
	        					conversie = XMLConversion.getIOSFormaatAVL(attribObject.toString());
			        		
	        				} else if(hourMinuteFields.contains(attribName)) {
			      	    		
			      	    		conversie = XMLConversion.convertHourMinutes(attribObject.toString());
			      	    	
	        				} else {
			      	    		
	        					conversie = XMLConversion.getXMLString(attribObject.toString());
			      	    	}
			        		
	        				recordKey.addChild(XMLConversion.getKey(attribName, conversie));
	        			}
	        		}
        		}
        		
        		rootKey.addChild(recordKey);
			}
		}
		
		return rootKey;
	}
}
