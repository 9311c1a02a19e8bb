/*
 * Pairs a name with a logo image and exposes both as data-object properties. The image leaves as
 * Base64 text of a PNG and is rebuilt from Base64 text when set, so a read followed by a set
 * re-encodes the logo as PNG whatever format it first had. The property methods accept only the
 * definition instances held in this class, compared by reference.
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

public final class PublicationLogo implements I_DataObject{
	
	public String name;
	
	public BufferedImage icon;
	
	public PublicationLogo(String aName, BufferedImage aIcon){
		name=aName;
		icon=aIcon;
	}
	
	
	/**
	 * The constructor sets no field itself; the fields stay null unless the initializer assigns
	 * them.
	 */
	public PublicationLogo(I_DataObjectInitializer aInitializer) throws Exception{
		aInitializer.setPropertyValues(this);
	}

	public final DataPropertyDefinitionList getPropertyDefinitions() {		
		return new DataPropertyDefinitionList(0,definitions,null,null);
	}//end getPropertyDefinitions()
	
	public final void  getPropertyValue(DataPropertyDefinition aCurrentPropertyDefinition,I_PropertyValueSetter aRetriever)throws PropertyNotFoundException{
		if (aCurrentPropertyDefinition==nameDefinition) {
			aRetriever.setString(name);	
		}
		else if (aCurrentPropertyDefinition==iconDefinition) {
			aRetriever.setString(encodeIcon(icon));	
		}
		else throw new PropertyNotFoundException(aCurrentPropertyDefinition);
	}

	/**
	 * A null string clears the icon, and text that cannot be decoded also leaves it null instead
	 * of throwing.
	 */
	public final void setPropertyValue(DataPropertyDefinition aCurrentPropertyDefinition,I_PropertyValueGetter aValues)throws PropertyNotFoundException,InvalidPropertyValueException{
		if (aCurrentPropertyDefinition==nameDefinition) {						
			name=aValues.getString();
		}
		else if (aCurrentPropertyDefinition==iconDefinition) {						
			icon=decodeIcon(aValues.getString());
		}
		else throw new PropertyNotFoundException(aCurrentPropertyDefinition);
		
	}
	
	/**
	 * Turns Base64 text into bytes and lets ImageIO pick a reader, returning null for null input,
	 * for bytes no reader recognises, or after logging any exception.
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
			Message.printError("PublicationLogo", e, "Error creating jpeg image.");
			return null;
		}		
	}
	
	/**
	 * Encodes to PNG in memory and then to Base64 text; a null image gives null, and a failure is
	 * logged and gives null.
	 */
	private static String encodeIcon(BufferedImage icon)
	{
		if(icon==null)return null;
		try {
			ByteArrayOutputStream	bstream= new ByteArrayOutputStream();
			ImageIO.write(icon, "png", bstream);
			return Base64.toBase64(bstream.toByteArray()).toString();
		} catch (Exception e) {
			Message.printError("PublicationLogo", e, "Error creating png image.");
			return null;
		}		
	}
	
	private static final DataPropertyDefinition nameDefinition=new DataPropertyDefinition("Name","n","9",false);
	
	private static final DataPropertyDefinition iconDefinition=new DataPropertyDefinition("Icon","i","9",false);
	
	/**
	 * Keep this array after both definitions, since static fields initialise top to bottom and an
	 * earlier position would store nulls.
	 */
	private static final DataPropertyDefinition[] definitions=new DataPropertyDefinition[]{
		nameDefinition,iconDefinition
	};

}
