/*
 * Turns the objects of a Model into a DataKey tree: a "Root" key with one "Row" child per
 * attribute set, for the BI report XML. makeConversion walks the attribute set named by
 * geomSetName and gives each Row a running ID, the object id, the category fields, the configured
 * attributes converted by the date, hour-minute or plain-text rules, and the centroid as latitude
 * and longitude. makeConversionEC walks the other attribute sets and matches each set's name
 * against the EXTRA_CONDITION entries. It emits their 'Extra Condities' attributes, a title, and
 * values from extraDefinition sets that share the same fieldname value. Both methods read
 * categories through the stored ReportsBIXML and decide which attributes to emit through the
 * ConfigurationReportBIXML.
 */
package com.torvibex.app.ext.bi_report.client;

import com.torvibex.app.edl.util.DataObjectMap;
import com.torvibex.app.ext.bi_report.model.BIParameters;
import com.torvibex.app.ext.bi_report.model.ObjectCategories;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.message.Message;

import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Een ConversionOperationPolUtil is een XML-conversie voor Pol en Util.
 * <p>
 */
public class ConversionOperationPolUtil {
	
	/** Dit is een instantie van de ReportsBIXML class. */
	private ReportsBIXML reports = null;
	
	
	/**
	 * Instantieert een nieuw ConversionOperationPolUtil object.
	 * 
	 * @param reports
	 * 		Dit is een instantie van de ReportsBIXML class.
	 * 
	 */
	public ConversionOperationPolUtil(ReportsBIXML reports) {
		
		this.reports = reports;
	}
	
	/**
	 * Converteert het model naar een XML-structuur.
	 * 
	 * @param crs
	 * 		Het coördinatensysteem van het model; bij null wordt uitgegaan van Belgische coördinaten.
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
	public DataKey makeConversion(String crs, Model model, String geomSetName, ArrayList<String> dateFields, ArrayList<String> hourMinuteFields, ConfigurationReportBIXML config) throws Exception {
		
		// The root is returned even when nothing is converted, so callers get an empty "Root"
		// rather than null.
		DataKey rootKey = new DataKey("Root", "");
		
		ModelDefinition def = model.getDefinition();
		AttributeSetDefinition setDef = def.findAttributeSet(geomSetName);
		
		// An unknown geomSetName yields the empty root without walking any object.
		if(setDef == null) {
			
			return rootKey;
		}
		
		// The ID counts rows over all objects within one call and restarts at 1 on each call; for
		// example, two objects with 2 and 3 attribute sets get rows 1 to 5.
		int id = 1;
		
		int attributeCount = setDef.size();
		Message.print("ConversionOperationPolUtil", "Aantal objecten in het model is gelijk aan : " + model.getObjectCount());
		
		// The categories are fetched once and reused for every attribute of every row.
		ArrayList<ObjectCategories> categorieen = reports.getBIReportClient().getObjectCategories(config);
		Message.print("ConversionOperationPolUtil", "Aantal Object-categories : " + categorieen.size());
		
		for(int i = 0; i < model.getObjectCount(); i++) {
			
			SpatialInformationObject obj = model.getObject(i);
			long objectId = obj.getObjectId();
	        
	        // An object may hold several attribute sets of this definition; each one becomes its
	        // own Row with the same object id.
	        AttributeSet[] attribs = obj.getAttributeSets(null, def, setDef);
	        for(int z = 0; z < attribs.length; z++) {
	          
	        	DataKey recordKey = new DataKey("Row", "");
	          
	        	AttributeSet attribSet = attribs[z];
	          
	        	recordKey.addChild(new DataKey(BIParameters.PARAMETER_ID, "" + id));
	        	id++;
        		recordKey.addChild(XMLConversion.getKey(BIParameters.PARAMETER_BI_XML_OBJECT_ID, "" + objectId));
        	
        		// Children are added in the definition's attribute order, so every Row has the
        		// same column order.
        		for(int l = 0; l < attributeCount; l++) {
        			
	        		AttributeDefinition attribDef = setDef.get(l);
	        		String attribName = attribDef.getName();
	        		Object attribObject = attribSet.getObject(obj, setDef, attribName, null);
	          	    
	        		// The category output and the attribute's own output are independent: an
	        		// attribute can yield category children, its own child, both or neither.
	        		if (reports.getBIReportClient().hasObjectCategories(categorieen, attribName)) {
	          	    
	        			// The loop does not stop at the first match, so an attribute named by
	        			// several categories yields one child per category field.
	        			for(int m = 0; m < categorieen.size(); m++) {
	          	    	    
	        				ObjectCategories categorie = categorieen.get(m);
	          	    	    String objectAttribName = categorie.getAttributeName();
	        				if(objectAttribName.equals(attribName)) {
	        					
	        					String categoryField = categorie.getCategoryField();
	        					
	        					// A null value is passed on without a category lookup; a non-null
	        					// value is looked up by its toString form.
	        					if(attribObject == null) {
		        		    		
	        						recordKey.addChild(XMLConversion.getKey(categoryField, attribObject));
	        					} else {
		        					
	        						String waarde = reports.getBIReportClient().getValueObjectCategorie(categorie, attribObject.toString());
		        					recordKey.addChild(XMLConversion.getKey(categoryField, waarde));
	        					}
	          	    	  	}
	        	        }
	        	    }
	        		
	        		if (config.containsAttributeName(attribName)) {
	        			
	        			if(attribObject == null) {
		        			
	        				recordKey.addChild(XMLConversion.getKey(attribName, attribObject));
	        			} else {
		        			
	        				String conversie = null;
			        		
	        				// The date check comes first, so a name in both dateFields and
	        				// hourMinuteFields is converted as a date.
	        				if(dateFields.contains(attribName)) {
			        			
	        					conversie = XMLConversion.getIOSFormaatPolUtil(attribObject.toString(), null);
			        		
	        				} else if(hourMinuteFields.contains(attribName)) {
			      	    		
			      	    		conversie = XMLConversion.convertHourMinutes(attribObject.toString());
			      	    	
	        				} else {
			      	    		
	        					conversie = XMLConversion.getXMLString(attribObject.toString());
			      	    	}
			        		
	        				recordKey.addChild(XMLConversion.getKey(attribName, conversie));
	        			}
	        		}
        		}
        		
        		// The centroid is computed inside the attribute-set loop, so each Row of the same
        		// object carries the same coordinates.
        		Coord2dDouble coord = obj.getSpatialObject().getCentroid();
        		Coordinate pD = null;
        		
        		if(crs != null) {
        			
        			pD = XMLConversion.formatCoordToWGS(crs, coord);
        		} else {
        		
        			pD = XMLConversion.formatBelCoordToWGS(coord);
        		}
        		
        		// Latitude is taken from Y and longitude from X of the converted coordinate.
        		recordKey.addChild(XMLConversion.getKey(BIParameters.PARAMETER_BI_XML_LATITUDE, "" + pD.getY()));
        		recordKey.addChild(XMLConversion.getKey(BIParameters.PARAMETER_BI_XML_LONGITUDE, "" + pD.getX()));
        		
        		rootKey.addChild(recordKey);
			}
		}
		
		return rootKey;
	}
	
	/**
	 * Converteert de 'Extra Condities' van het model naar een XML-structuur.
	 * 
	 * @param outputStream
	 * 		De instantie van OutputStream.
	 * @param model
	 * 		Hiermee bedoelen we het model.
	 * @param parameters
	 * 		De getimporteerde parameters (info) van het schone model.
	 * @param config
	 * 		Hierin bevinden zich de configuraties.
	 * @param extraDefinition
	 * 		De definitie van de extra attribute set met daarin de velden.
	 * @param fieldname
	 * 		De field name van de field die wordt geuniformeerd in de 'Extra Conditie'.
	 * 
	 * @return de XML
	 * 
	 * @exception Exception
	 * 		Bij een fout tijdens de conversie.
	 * 
	 */
	public DataKey makeConversionEC(OutputStream outputStream, Model model, DataObjectMap parameters, ConfigurationReportBIXML config, AttributeSetDefinition extraDefinition, String fieldname) throws Exception {
		
		DataKey rootKey = new DataKey("Root", "");
		
		ModelDefinition def = model.getDefinition();
		int nAttribSets = def.getAttributeSetCount();
		Message.print("ConversionOperationPolUtil", "Aantal Attribute Sets : " + nAttribSets);
		
		// Each EXTRA_CONDITION entry is read for its TITLE, TYPE and DESCRIPTION_FIELD below.
		DataObjectMap subMaps[] = parameters.getDataObjectMaps("EXTRA_CONDITION");
		int l = subMaps.length;
		Message.print("ConversionOperationPolUtil", "Aantal configuraties van de 'Extra Condities' : " + l);
		
		// The counts are logged before the early return, so they appear even when there is nothing
		// to convert.
		ArrayList<ObjectCategories> categorieenEC = reports.getBIReportClient().getObjectCategoriesEC(config);
		Message.print("ConversionOperationPolUtil", "Aantal Object-categories EC : " + categorieenEC.size());
		
		// The loop below starts at index 1, so a single attribute set would also produce an empty
		// root.
		if(nAttribSets == 1) {
			
			return rootKey;
		}
		
		int id = 1;
		
		// Index i maps to set id i + 1, so with 3 sets the ids 2 and 3 are visited and id 1 is
		// never converted here.
		for(int i = 1; i < nAttribSets; i++) {
			
			int modId = i + 1;
			// The id passes through a string into Short.parseShort, which throws
			// NumberFormatException above 32767.
			short modelId = Short.parseShort("" + modId);
			Message.print("ConversionOperationPolUtil", "Model ID : " + modelId);
			
			AttributeSetDefinition setDef = def.findAttributeSetId(modelId);
			// Ids with no definition are skipped without producing rows.
			if(setDef == null) {
				
				continue;
			}
			
			String nameAttribSetDef = setDef.getName();
			int attributeCount = setDef.size();
			Message.print("ConversionOperationPolUtil", "Name Attribute Set Definition : " + nameAttribSetDef);
			
			// The description field depends on the entry whose TITLE equals the set name. Codelist
			// uses DESCRIPTION_FIELD, Age uses the fixed BET_LEEFTIJD, and any other type leaves
			// it unchanged. The loop never breaks, so when several entries match, the last one
			// wins.
			String desFieldExC = null;
			
			for(int j = 0; j < l; j++) {
				
				DataObjectMap subMap = subMaps[j];
				String xtraNaam = subMap.getString("TITLE");
				if(xtraNaam.equals(nameAttribSetDef)) {
					
					String type = subMap.getString("TYPE");
					if(type.equals("Codelist")) {
						
						desFieldExC = subMap.getString("DESCRIPTION_FIELD");
					} else if(type.equals("Age")) {
						
						desFieldExC = "BET_LEEFTIJD";
					}
				}
			}
			
			// Sets with no matching condition of a known type produce no rows at all.
			if(desFieldExC == null) {
				
				continue;
			}
			
			Message.print("ConversionOperationPolUtil", "Field van de Extra Conditie is : " + desFieldExC);
			
			for(int m = 0; m < model.getObjectCount(); m++) {
				
				SpatialInformationObject obj = model.getObject(m);
				long objectId = obj.getObjectId();
				// This object's value of fieldname in the condition's set is used below to pick
				// the matching extra attribute sets.
				String valueExCAttribSetDef = (String) obj.getAttribute(def, nameAttribSetDef, fieldname);
				
				AttributeSet[] attribs = obj.getAttributeSets(null, def, setDef);
				// The list is filled while the first row is built and shared by the object's later
				// rows. Names already present in the condition's set are then skipped when reading
				// extraDefinition.
				ArrayList<String> attribNames = new ArrayList<String>();
				
				for(int z = 0; z < attribs.length; z++) {
					
					DataKey recordKey = new DataKey("Row", "");
		          
					AttributeSet attribSet = attribs[z];
		          
					recordKey.addChild(new DataKey(BIParameters.PARAMETER_ID, "" + id));
					id++;
					recordKey.addChild(XMLConversion.getKey(BIParameters.PARAMETER_BI_XML_OBJECT_ID, "" + objectId));
					
					for(int n = 0; n < attributeCount; n++) {
						
						AttributeDefinition attribDef = setDef.get(n);
	        			String attribName = attribDef.getName();
	        			if(!attribNames.contains(attribName)) {
	        				
	        				attribNames.add(attribName);
	        			}
	        			
		        		Object attribObject = attribSet.getObject(obj, setDef, attribName, null);
		        		
	        			if (reports.getBIReportClient().hasObjectCategories(categorieenEC, attribName)) {
		          	    
		        			for(int p = 0; p < categorieenEC.size(); p++) {
		          	    	    
		        				ObjectCategories categorie = categorieenEC.get(p);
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
		        		
		        		if (config.containsAttributeNameEC(attribName)) {
			        		
		        			if(attribObject == null) {
			        			
		        				recordKey.addChild(XMLConversion.getKey(attribName, attribObject));
		        			} else {
		        			
		        				// The description field is emitted twice: under its own name and
		        				// under PARAMETER_BI_XML_FIELD. This gives rows from different
		        				// conditions one common column for it.
		        				if(attribName.equals(desFieldExC)) {
		   	        				
		   	        				String xmlString = XMLConversion.getXMLString(attribObject.toString());
					        		recordKey.addChild(XMLConversion.getKey(attribName, xmlString));
					        		recordKey.addChild(XMLConversion.getKey(BIParameters.PARAMETER_BI_XML_FIELD, xmlString));
				        		} else {
					        		
				        			// Condition attributes get only getXMLString, with no date or
				        			// hour-minute conversion.
				        			recordKey.addChild(XMLConversion.getKey(attribName, XMLConversion.getXMLString(attribObject.toString())));
				        		}
		        			}
		        		}
					}
					
					// The set name is added as the title so that rows of different conditions can
					// be told apart.
					recordKey.addChild(XMLConversion.getKey(BIParameters.PARAMETER_BI_XML_TITLE, nameAttribSetDef));
					
					if(extraDefinition != null) {
						
						int size = extraDefinition.size();
						for(int r = 0; r < size; r++) {
							
							AttributeDefinition attribDef = extraDefinition.get(r);
							String attribName = attribDef.getName();
							
							// Only fields missing from the condition's set are taken from
							// extraDefinition. The object's sets are fetched again for each such
							// field.
							if(!attribNames.contains(attribName)) {
								
								AttributeSet[] attribSets = obj.getAttributeSets(null, def, extraDefinition);
								for(int s = 0; s < attribSets.length; s++) {
									
						        	AttributeSet attribSet2 = attribSets[s];
						        	String valueAttribSetDef = (String) attribSet2.getObject(obj, extraDefinition, fieldname, null);
						        	// Only extra sets whose fieldname value equals the condition's
						        	// value contribute; for example, a condition value "A" picks
						        	// only extra sets that also hold "A". A null value never
						        	// matches.
						        	if(valueAttribSetDef != null && valueAttribSetDef.equals(valueExCAttribSetDef)) {
						        		
						        		Object attribObject = attribSet2.getObject(obj, extraDefinition, attribName, null);
						        		// Category output takes precedence here. A categorised
						        		// field yields only its category fields; otherwise a
						        		// configured field is added as its raw object, without
						        		// getXMLString.
						        		if (reports.getBIReportClient().hasObjectCategories(categorieenEC, attribName)) {
						          	    
						        			for(int t = 0; t < categorieenEC.size(); t++) {
						          	    	    
						        				ObjectCategories categorie = categorieenEC.get(t);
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
						        	    } else if(config.containsAttributeNameEC(attribName)) {
						        			
						        			recordKey.addChild(XMLConversion.getKey(attribName, attribObject));
						        		}
						        	}
								}
							}
						}
					}
					
					// The Row is added even when no attribute was configured, so it then holds
					// only ID, object id and title.
					rootKey.addChild(recordKey);
				}
			}
		}
		
		return rootKey;
	}
}
