package com.torvibex.app.ext.bi_report.client;

import com.torvibex.app.edl.util.DataObjectMap;
import com.torvibex.app.ext.bi_report.model.AttributesReportBIXML;
import com.torvibex.app.ext.bi_report.model.BIParameters;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;

/**
 * Een ConfigurationReportBIXML is een hulpklasse waarin alle XML velden worden ge-encapsuleerd.
 * <p>
 */
public class ConfigurationReportBIXML {

	/** De parameters van de report (BI)XML Extension. */
	private DataObjectMap dataMap                         = null;
	
	/** De configuraties van de XML-Attributen. */
	private ArrayList<AttributesReportBIXML> attributes   = null;
	
	/** De XML-Attribuutnamen.*/
	private ArrayList<String> attributeNames              = null;
	
	/** De configuraties van de XML-Attributen van de 'Extra Condities'. */
	private ArrayList<AttributesReportBIXML> attributesEC = null;
	
	/** De XML-Attribuutnamen die behoren tot de 'Extra Condities'. */
	private ArrayList<String> attributeNamesEC            = null;
	

	/**
	 * Lees alle XML-configuraties uit.
	 * 
	 * @param dataMap
	 * 		De parameters van de report (BI)XML Extension.
	 * 
	 */
	public ConfigurationReportBIXML(DataObjectMap dataMap) {
		
		this.dataMap = dataMap;
		
		// Without a report node all four lists stay null, so both getters then return null instead
		// of an empty list.
		DataObjectMap reportNode = dataMap.getDataObjectMap(BIParameters.PARAMETER_REPORT_BI_XML);
		if(reportNode != null) {
			
			DataObjectMap attributesMap = reportNode.getDataObjectMap(BIParameters.PARAMETER_ATTRIBUTES);
			if(attributesMap != null) {
				
				// The normal and 'Extra Condities' sections both list their entries under the same
				// attribute key. Only the parent node differs.
				DataObjectMap attributeRecords[] = attributesMap.getDataObjectMaps(BIParameters.PARAMETER_ATTRIBUTE);
				attributes = readAttributes(attributeRecords);
				Message.print("ConfigurationReportBIXML", "Aantal ATTRIBUTES : " + attributes.size());
				// The name list is built from the parsed entries, so it has to follow
				// readAttributes.
				attributeNames = collectAttributeNames(attributes);
			}
			
			DataObjectMap attributesMapEC = reportNode.getDataObjectMap(BIParameters.PARAMETER_ATTRIBUTES_EC);
			if(attributesMapEC != null) {
				
				DataObjectMap attributeRecordsEC[] = attributesMapEC.getDataObjectMaps(BIParameters.PARAMETER_ATTRIBUTE);
				attributesEC = readAttributes(attributeRecordsEC);
				Message.print("ConfigurationReportBIXML", "Aantal ATTRIBUTES Extra Condities : " + attributesEC.size());
				attributeNamesEC = collectAttributeNames(attributesEC);
			}
		}
    }
	
	/**
	 * Geef de configuraties van alle XML-attributen terug.
	 *
	 * @return De XML-Attributen.
	 * 
	 */
	public ArrayList<AttributesReportBIXML> getAttributes() {
		
		return attributes;
	}
	
	/**
	 * Geef de configuraties van de XML-attributen van de 'Extra Condities' terug.
	 *
	 * @return De XML-Attributen van de 'Extra Condities'.
	 * 
	 */
	public ArrayList<AttributesReportBIXML> getAttributesEC() {
		
		return attributesEC;
	}
	
	/**
	 * Controleert of het opgegeven attribuut is geconfigureerd, dan wel niet.
	 * 
	 * @param attributeName
	 * 		De naam van het attribuut dat je wenst te controleren.
	 * 
	 * @return een boolean, waarbij de waarde true wordt geretourneerd bij een positief resultaat.
	 * 
	 */
	public boolean containsAttributeName(String attributeName) {
		
		// Precondition: the configuration had an attributes node, because attributeNames is only
		// filled in that case.
		return attributeNames.contains(attributeName);
	}
	
	/**
	 * Controleert of het opgegeven attribuut met betrekking tot de 'Extra Condities' is geconfigureerd, dan wel niet.
	 * 
	 * @param attributeName
	 * 		De naam van het attribuut dat je wenst te controleren.
	 * 
	 * @return een boolean, waarbij de waarde true wordt geretourneerd bij een positief resultaat.
	 * 
	 */
	public boolean containsAttributeNameEC(String attributeName) {
		
		// Precondition: the configuration had an 'Extra Condities' attributes node, because
		// attributeNamesEC is only filled in that case.
		return attributeNamesEC.contains(attributeName);
	}
	
	/**
	 * Leest de ATTRIBUTES in, dan wel de 'Extra Condities' ATTRIBUTES. 
	 * 
	 * @param attributeRecords
	 * 		De geselecteerde ATTRIBUTES, of de geselecteerde 'Extra Condities' ATTRIBUTES.
	 * 
	 * @return een new ArrayList van ATTRIBUTES.
	 * 
	 */
	private static ArrayList<AttributesReportBIXML> readAttributes(DataObjectMap attributeRecords[]) {
		
		ArrayList<AttributesReportBIXML> list = new ArrayList<AttributesReportBIXML>();
		
	    for (int i = 0; i < attributeRecords.length; i++) {
	    	
	      DataObjectMap map = attributeRecords[i];
	      
	      // Every record becomes one entry, duplicates included. Removing repeated names is left
	      // to collectAttributeNames.
	      String attributeName = map.getString(BIParameters.PARAMETER_ATTRIBUTENAME);
	      String table         = map.getString(BIParameters.PARAMETER_TABLE);

	      list.add(new AttributesReportBIXML(attributeName, table));
	    }
	    return list;
	}
	
	/**
	 * Verzamelt de attribuutnamen van de ATTRIBUTES en of de 'Extra Condities' ATTRIBUTES.
	 * 
	 * @param attributesXML
	 * 		De geselecteerde ATTRIBUTES, of de geselecteerde 'Extra Condities' ATTRIBUTES.
	 * 
	 * @return een new ArrayList van attribuutnamen.
	 * 
	 */
	private static ArrayList<String> collectAttributeNames(ArrayList<AttributesReportBIXML> attributesXML) {
		
		ArrayList<String> list = new ArrayList<String>();
		
	    for (int i = 0; i < attributesXML.size(); i++) {
	    	
	      AttributesReportBIXML attributeXML = attributesXML.get(i);
	      
	      String name = attributeXML.getAttributeName();
	      // Repeated names are dropped and first-seen order is kept. For example, entries A, B, A
	      // give the list A, B. The linear contains makes this quadratic in the number of entries.
	      if (!list.contains(name))
	        list.add(name);
	    }
	    return list;
	}
}
