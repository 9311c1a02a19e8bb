/*
 * Holds a named icon for a geocode plugin and maps it to two data-object properties. The name
 * passes through as a string, while the icon crosses the property boundary as Base64 text: reading
 * encodes the image as PNG, and setting decodes the text back into an image. Definitions are
 * matched by reference, so only the instances from getPropertyDefinitions are accepted.
 */
package com.torvibex.app.ext.publisher.model;

import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;
import com.torvibex.tool.dataobject.util.Base64;
import com.torvibex.tool.message.Message;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

public final class PublicationGeocodePlugin implements I_DataObject{
	
	public String name;
	
	public BufferedImage icon;
	
	public PublicationGeocodePlugin(String name_, BufferedImage icon_){
		name=name_;
		icon=icon_;
	}
	
	
	/**
	 * The constructor sets no field itself; the fields stay null unless the initializer assigns
	 * them.
	 */
	public PublicationGeocodePlugin(I_DataObjectInitializer a_Initializer) throws Exception{
		a_Initializer.setPropertyValues(this);
	}

	public final DataPropertyDefinitionList getPropertyDefinitions() {		
		return new DataPropertyDefinitionList(0,definitions,null,null);
	}//end getPropertyDefinitions()
	
	public final void  getPropertyValue(DataPropertyDefinition a_CurrentPropertyDefinition,I_PropertyValueSetter a_Retriever)throws PropertyNotFoundException{
		if (a_CurrentPropertyDefinition==nameDefinition) {
			a_Retriever.setString(name);	
		}
		else if (a_CurrentPropertyDefinition==iconDefinition) {
			// A null icon and a failed encoding both hand a null string to the setter.
			a_Retriever.setString(encodeIcon(icon));	
		}
		else throw new PropertyNotFoundException(a_CurrentPropertyDefinition);
	}

	public final void setPropertyValue(DataPropertyDefinition a_CurrentPropertyDefinition,I_PropertyValueGetter some_Values)throws PropertyNotFoundException,InvalidPropertyValueException{
		if (a_CurrentPropertyDefinition==nameDefinition) {						
			name=some_Values.getString();
		}
		else if (a_CurrentPropertyDefinition==iconDefinition) {						
			icon=decodeIcon(some_Values.getString());
		}
		else throw new PropertyNotFoundException(a_CurrentPropertyDefinition);
		
	}
	
	/**
	 * Decodes the Base64 text and reads the bytes with ImageIO, so any format ImageIO has a reader
	 * for is accepted, not only PNG. Null input gives null, and any exception is logged and gives
	 * null; ImageIO.read also returns null when no reader recognises the bytes.
	 */
	private static BufferedImage decodeIcon(String data)
	{
		if(data==null)return null;
		try {
			byte[] bytes=Base64.fromBase64(data);
			
			ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
			BufferedImage imgall = ImageIO.read(bais);
			
			return imgall;
		} catch (Exception e) {
			Message.printError("PublicationGeocodePlugin", e, "Error creating jpeg image.");
			return null;
		}		
	}
	
	/**
	 * Writes the image as PNG into an in-memory stream and returns its Base64 text; null input
	 * gives null, and an exception is logged and gives null.
	 */
	private static String encodeIcon(BufferedImage icon)
	{
		if(icon==null)return null;
		try {
			ByteArrayOutputStream	bstream= new ByteArrayOutputStream();
			ImageIO.write(icon, "png", bstream);
			return Base64.toBase64(bstream.toByteArray()).toString();
		} catch (Exception e) {
			Message.printError("PublicationGeocodePlugin", e, "Error creating png image.");
			return null;
		}		
	}
	
	private static final DataPropertyDefinition nameDefinition=new DataPropertyDefinition("Name","n","9",false);
	
	private static final DataPropertyDefinition iconDefinition=new DataPropertyDefinition("Icon","i","9",false);
	
	/**
	 * Must follow both definitions, because static fields initialise in textual order.
	 */
	private static final DataPropertyDefinition[] definitions=new DataPropertyDefinition[]{
		nameDefinition,iconDefinition
    };


}
