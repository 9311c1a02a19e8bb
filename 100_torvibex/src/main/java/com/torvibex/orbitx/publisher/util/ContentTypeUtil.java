package com.torvibex.orbitx.publisher.util;

import com.torvibex.mapping3d.model.resource.Resource;
import com.torvibex.tool.Strings;
import com.torvibex.tool.message.Message;

import java.util.Properties;

public class ContentTypeUtil {
	
	private Resource resource ;
	private boolean uasMapping ;
	private boolean streetLevelMapping ;
	
	public ContentTypeUtil(Resource resource){
		this.resource = resource ;
		// Both flags stay false until loadContentType runs.
		this.uasMapping = false ;
		this.streetLevelMapping = false;
	}
	
	/**
	 * Extracts and loads the content of the type value recovered into different sources
	 * 
	 * @param properties
	 * @param configRootForLoading
	 */
	public void loadContentType(Properties properties, Properties configRootForLoading){
		String contentType= determineContentType(resource, configRootForLoading, properties);
		// Splits on comma and semicolon, so "uas;pointcloud" gives the tokens uas and pointcloud,
		// and uasMapping becomes true.
		final String contentTypeList = ",;";
		String[] ctlist = Strings.split(contentType,contentTypeList);
		uasMapping = Strings.listContains(ctlist, "uas");
		Message.print("ContentTypeUtil", "Have we UAS mapping project? " + uasMapping);
		// After loading, the two flags are always opposite. Any content type without a uas token,
		// or no content type at all, counts as street level.
		streetLevelMapping = !uasMapping;
		Message.print("ContentTypeUtil", "Have we Street Level mapping project? " + streetLevelMapping);
	}
	
	public boolean isUASMapping(){
		return uasMapping ;
	}
	
	public boolean isStreetLevelMapping(){
		return streetLevelMapping ;
	}
	
	/**
	 * Determine Content-Type as first tries to get from meta data then from config and at the end from properties.
	 * @param rsp
	 * @param roco
	 * @param pU
	 * @return
	 */
	public static String determineContentType(Resource rsp, Properties roco, Properties pU){
		// The first source with a non-null value wins. Metadata uses the key content_type, the two
		// Properties use content.type. Returns null when none has it.
		String contentType = null;
		
		// meta data
		if(rsp != null && rsp.resource_metadata != null){
			String type = rsp.resource_metadata.getProperty("content_type");
			if(type != null){
				Message.print("ContentTypeUtil", "Content-Type retrieved from metadata");
				contentType = type;
			}
		}
		// config
		if(contentType == null && roco != null){
			String type = roco.getProperty("content.type");
			if(type != null){
				Message.print("ContentTypeUtil", "Content-Type retrieved from configuration");
				contentType = type;
			}
		}
		// properties
		if(contentType == null && pU != null){
			String type = pU.getProperty("content.type");
			if(type != null){
				Message.print("ContentTypeUtil", "Content-Type retrieved from properties");
				contentType = type;
			}
		}
		
		return contentType;
	}
}
