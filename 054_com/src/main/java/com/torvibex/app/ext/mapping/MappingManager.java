/*
 * Reads a mapping type from a configuration key and derives from it the descriptions, extension
 * package name, workspace name, preference window index, localized strings and icons used for that
 * type. The constructor sets the type to one of five lowercase values ("mobile", "uas", "indoor",
 * "oblique", "terrestrial"), and every instance method branches on that stored value.
 * checkMappingType tests a project file's properties against the same type. The nested Context
 * interface declares a similar set of queries for other implementations.
 */
package com.torvibex.app.ext.mapping;

import com.torvibex.orbitx.uif.cloud_upload.manager.CloudUploadManager;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.mapping.MoMaNames;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.resource.ImageResource;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;

import java.io.File;
import java.util.Properties;

import javax.swing.ImageIcon;

public final class MappingManager {

	/**
	 * Assigned only in the constructor, on every path, so instance methods can call equals on it
	 * without a null check.
	 */
	private String mappingType;
	
	/**
	 * Initialise the mapping type through the mapping extension configuration
	 * @param mapTypeNode The mapping extension configuration.
	 */
	public MappingManager( DataKey mapTypeNode){
        // A missing configuration node or a missing "Mapping.Type" child falls back to "mobile"
        // with a warning; an unknown value also falls back to "mobile", but without a warning.
        if (mapTypeNode==null) {
            Message.printWarning("MappingManager", "No mapping extension configuration");
            mappingType = "mobile";
            return;
        }
        DataKey child = mapTypeNode.getChild("Mapping.Type");
        if(child==null){
            Message.printWarning("MappingManager", "No 'Mapping Type' configuration");
            mappingType = "mobile";
            return;
        }
        String type = child.getValue();
        Message.print("MappingManager", "'Mapping Type' configuration is '" + type + "'");
        // Matching ignores case, but the stored value is the lowercase literal, so "UAS" in the
        // configuration becomes "uas" and the case-sensitive equals checks elsewhere still match.
        if(type.equalsIgnoreCase("mobile"))
            this.mappingType = "mobile";
        else if(type.equalsIgnoreCase("uas"))
            this.mappingType = "uas";
        else if(type.equalsIgnoreCase("indoor"))
            this.mappingType = "indoor";
        else if(type.equalsIgnoreCase("oblique"))
            this.mappingType = "oblique";
        else if(type.equalsIgnoreCase("terrestrial"))
            this.mappingType = "terrestrial";
        else
            this.mappingType = "mobile";
	}

	/**
	 * Return the mapping type
	 * @return mappingType
	 */
	public final String getMappingType(){
		return this.mappingType;
	}

	/**
	 * Return the description of a mapping type
	 * @return mapping description
	 */
	public static String getMappingDescription(String mappingType){
        // The mappingType argument must not be null; "mobile" and any unlisted string both yield
        // the mobile description.
        if (mappingType.equals("uas"))
            return "Aerial Mapping";
        else if (mappingType.equals("indoor"))
            return "Indoor Mapping";
        else if (mappingType.equals("oblique"))
            return "Oblique Mapping";
        else if (mappingType.equals("terrestrial"))
            return "Terrestrial Mapping";
        else
            return "Mobile Mapping";
    }

    /**
     * Return the short description of a mapping type
     * @return the short mapping description
     */
    public static String getMappingShortDescription(String mappingType){
        if (mappingType.equals("uas"))
            return "Aerial";
        else if (mappingType.equals("indoor"))
            return "Indoor";
        else if (mappingType.equals("oblique"))
            return "Oblique";
        else if (mappingType.equals("terrestrial"))
            return "Terrestrial";
        else
            return "Mobile";
    }
	
	/**
	 * Return the mapping description
	 * @return mapping description
	 */
	public final String getMappingDescription(){
		return getMappingDescription(this.mappingType);
	}

	/**
	 * Return the package name
	 * @return package name
	 */
	public final String getPackageName() {
        // The mobile type, and anything unlisted, maps to the panorama package: "uas" gives
        // "ext.uas" but "mobile" gives "ext.panorama", and getWorkspaceName likewise returns
        // "Panorama" for it.
        if (mappingType.equals("uas")) {
            return "ext.uas";
        } else if (mappingType.equals("indoor")) {
            return "ext.indoor";
        } else if (mappingType.equals("oblique")) {
            return "ext.oblique";
        } else if (mappingType.equals(("terrestrial"))) {
            return "ext.terrestrial";
        } else {
            return "ext.panorama";
        }
    }

	/**
	 * Return the name of the workspaces that loads the image
	 * @return workspaces name
	 */
	public final String getWorkspaceName() {
        if (mappingType.equals("uas")) {
            return "Aerial";
        } else if (mappingType.equals("indoor")) {
            return "Indoor";
        } else if (mappingType.equals("oblique")) {
            return "Oblique";
        } else if (mappingType.equals(("terrestrial"))) {
            return "Terrestrial";
        } else {
            return "Panorama";
        }
    }
	
	/**
	 * Return the index of the preferences window
	 * @return index
	 */
	public final int getPreferenceIndex(){
        // Fixed positions of the type's preference window: uas 9, mobile 10, oblique 11,
        // terrestrial 12, indoor 13.
        if (mappingType.equals("uas")) {
            return 9;
        } else if (mappingType.equals("indoor")) {
            return 13;
        } else if (mappingType.equals("oblique")) {
            return 11;
        } else if (mappingType.equals("terrestrial")) {
            return 12;
        } else {
            return 10;
        }
    }
	
	public static boolean sameMappingTypes(String mappingType, String originMappingType){
		// Either argument being null gives false, so two null types are not treated as the same.
		if( mappingType == null || originMappingType == null)
			return false;
		return mappingType.equals(originMappingType);
	}
	
	public final boolean isMobileMapping(){
		return this.mappingType.equals("mobile");
	}
	
	public final boolean isUASMapping(){
		return this.mappingType.equals("uas");
	}
	
	public final boolean isIndoorMapping(){
		return this.mappingType.equals("indoor");
	}

	public final boolean isObliqueMapping(){
		return this.mappingType.equals("oblique");
	}
	
	public final boolean isTerrestrialMapping(){
		return this.mappingType.equals("terrestrial");
	}
	
	/**
	 * Returns the mapping type specific language
	 * @param name
	 * @param defaultValue
	 * @return language string
	 */
	public final String getMappingLanguage(String name, String defaultValue){
		// Mobile uses the "ext_panorama" key prefix and passes the default text unchanged; for
		// example, name "title" looks up "ext_panorama.title".
		if( this.mappingType.equals("mobile")){
			return Settings.getLanguage("ext_panorama"+"."+name, defaultValue);
		}
		// Other types use their own prefix, so for uas, name "title" looks up "ext_uas.title".
		String key = "ext_"+this.mappingType+"."+name;
		// The default text has "Mobile" and "mobile" rewritten to the type's word, so for uas
		// "Open mobile run" becomes "Open aerial run"; the patterns are plain letters, so
		// replaceAll's regex matching acts as literal replacement.
		if( this.mappingType.equals("uas")){
			defaultValue = defaultValue.replaceAll("Mobile", "Aerial");
			defaultValue = defaultValue.replaceAll("mobile", "aerial");
			defaultValue = defaultValue.replaceAll("Mobile", "Aerial");
		} else if( this.mappingType.equals("indoor")){
			defaultValue = defaultValue.replaceAll("Mobile", "Indoor");
			defaultValue = defaultValue.replaceAll("mobile", "indoor");
			defaultValue = defaultValue.replaceAll("Mobile", "Indoor");
		} else if( this.mappingType.equals("oblique")){
			defaultValue = defaultValue.replaceAll("Mobile", "Oblique");
			defaultValue = defaultValue.replaceAll("mobile", "oblique");
			defaultValue = defaultValue.replaceAll("Mobile", "Oblique");
		} else if( this.mappingType.equals("terrestrial")){
			defaultValue = defaultValue.replaceAll("Mobile", "Terrestrial");
			defaultValue = defaultValue.replaceAll("mobile", "terrestrial");
			defaultValue = defaultValue.replaceAll("Mobile", "TER");
		}
		return Settings.getLanguage(key, defaultValue);
	}
	
	/**
	 * Returns the mapping type specific icon
	 * @param name
	 * @param defaultValue
	 * @return ImageIcon
	 */
	public final ImageIcon getMappingIcon(String name, String defaultValue){
		// The key falls back to the type's preference image name from ImageResource; the caller's
		// defaultValue is tried only when that resolved name gives no icon.
		String st = Settings.getLanguage("ext_"+this.mappingType+"."+name, ImageResource.getPrefsMapping(this.mappingType));
		ImageIcon icon = Resources.getImageIcon(st);
		if( icon != null)
			return icon;
		else
			return Resources.getImageIcon(defaultValue);
	}

	/**
	 *  Check with the project file if opening the file with the mapping type is allowed.
	 *
	 * @return true, if is allowed to open the file, false otherwise
	 */
	public final boolean checkMappingType(File pPrjFile) {
		// A null file is refused, while a file that is not an OMR file or whose properties cannot
		// be read is allowed, since there is nothing to compare.
		if (pPrjFile == null) { return false; }
		try {
			String lPath = pPrjFile.getAbsolutePath();
			if (!MoMaNames.endsWithOmrFile(lPath)) { return true; }
	
			Properties lProperties = Resources.getProperties(lPath);
			if (lProperties == null) { return true; }

			// Each branch is guarded by this instance's own type test, so only the
			// CloudUploadManager check for that type can allow the file.
			if(isIndoorMapping() && CloudUploadManager.checkIndoorMapping(lProperties)) { return true; }
			else if(isUASMapping() && CloudUploadManager.checkUASMapping(lProperties)) { return true; }
			else if(isObliqueMapping() && CloudUploadManager.checkObliqueMapping(lProperties)) { return true; }
			else if(isMobileMapping() && CloudUploadManager.checkMobileMapping(lProperties)) { return true; }
			else if(isTerrestrialMapping() && CloudUploadManager.checkTerrestrialMapping(lProperties)) { return true; }

			// The properties were read but did not pass the check for this type, so opening is
			// refused.
			return false;
		} catch (Exception pE) {
			// Any exception thrown while reading or checking is logged, and the file is refused.
			Message.printError("MappingManager", pE, "Error while check mapping type with project file.");
		}
		return false;
	}

	/**
	 * The mapping context, implemented by extensions that provide their own.
	 */
	public interface Context {
	    /**
	     * Declares most of the instance queries above, plus canOpenImportProcessWizard;
	     * getWorkspaceName and getPreferenceIndex are not part of it, and MappingManager does not
	     * itself implement the interface.
	     */
	    String getMappingType();
	    String getMappingDescription();
	    String getPackageName();
	    boolean isMobileMapping();
	    boolean isUASMapping();
	    boolean isIndoorMapping();
	    boolean isObliqueMapping();
	    boolean isTerrestrialMapping();
	    String getMappingLanguage(String name, String defaultValue);
	    ImageIcon getMappingIcon(String name, String defaultValue);
	    boolean checkMappingType(File pPrjFile);
	    boolean canOpenImportProcessWizard();
	}
}
