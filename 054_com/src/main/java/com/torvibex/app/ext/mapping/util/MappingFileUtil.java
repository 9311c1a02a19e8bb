/*
 * Static helpers for a mapping extension that release, delete and copy image files and their
 * sidecar files, run image conversion, wrap dialog text, and read or update camera settings kept
 * in a folder's import/import_locations.ord resource descriptor. The sidecar copies (world, ord,
 * olg) derive both the source and target sidecar names from the image paths, and release and
 * delete an existing target before copying. Camera reads locate the descriptor with
 * getImportLocationsOrd, parse it with ResourceDescriptor.read, then resolve values through
 * resolveAttributeValue and findCRSAttribute. The leverarm update checks each attribute with
 * findAttributeName, changes it with setAttributeValue, and finally writes the descriptor back.
 */
package com.torvibex.app.ext.mapping.util;

import com.torvibex.app.ext.mapping.model.CameraAttributes;
import com.torvibex.app.util.imageconvertor.ImageConvertor;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.system.dataset.descriptor.ResourceDescriptor;
import com.torvibex.orbit.system.dataset.descriptor.ResourceOperation;
import com.torvibex.orbit.system.dataset.descriptor.attribute.AddFunctionAttribute;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbitx.photo.project.PhotoAttributes;
import com.torvibex.tool.Files;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.image.WriteStatus;
import com.torvibex.tool.image.util.GeoreferenceFile;
import com.torvibex.tool.io.FileMonitor;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

/**
 * This is a utility class for some functionalities with file
 */
public final class MappingFileUtil {
	
    /**
     * Release a file (with the FileMonitor)
     * @param file File to release
     */
    public static void releaseFile(File file) {
        try {        	
        	// Only an existing file is released, so a missing path is skipped without a message;
        	// any exception is logged and not rethrown, so the caller cannot tell whether the
        	// release worked.
        	if (file.exists()) {
                FileMonitor.releaseFile(file.getPath());
        	}        	
        }
        catch (Exception ex) {
            Message.printError(MappingFileUtil.class.getSimpleName(), ex, "Error while release file");
        }
    }    
    
    /**
     * Delete a file
     * @param file File to delete
     */
    public static void deleteFile(File file) {
        try {  
            // The release comes first so the monitor no longer holds the path when it is deleted;
            // there is no existence check here, and failures are only logged.
            FileMonitor.releaseFile(file.getPath());
            FileSystem.deleteFile(file.getPath());
        }
        catch (Exception ex) {
            Message.printError(MappingFileUtil.class.getSimpleName(), ex, "Error while delete file");
        }
    }
    
	/**
	 * Copy the consummer file
	 * @param fileSource The source
	 * @param fileTarget The target to copy 
	 */
	public static void copyFile(File fileSource, File fileTarget) throws Exception {
		// Unlike releaseFile and deleteFile, exceptions from the copy are not caught and reach the
		// caller.
		Message.print(MappingFileUtil.class.getSimpleName(), "Copy source '" + fileSource.getPath() + "' to target '" + fileTarget.getPath() + "'");
        Files.copyFile(fileSource, fileTarget, null);
	}

	/**
	 * Copy the consummer world file
	 * @param fileSource The source
	 * @param fileTarget The target to copy 
	 */
	public static void copyWorldFile(File fileSource, File fileTarget) throws Exception {
		//Create the world source filename (source_image) 
		String worldSourceName = GeoreferenceFile.getWorldFileName(fileSource.getPath());
		// The world file name is derived from the source image path, and its extension is reused
		// for the target, so the target world file keeps the source world file's extension but
		// takes the target image's base name.
		File worldSource = new File(worldSourceName);
		// With no world file next to the source, nothing is copied and no message is printed.
		if (worldSource.exists()) {
			String ext = Files.getExtension(worldSource.getPath());
			//Create the world target filename (consummer_image)
			String worldTargetName = Files.replaceExtension(fileTarget.getPath(), ext);
			File worldTarget = new File(worldTargetName);
			// An existing target is released and deleted before the copy; the result of delete()
			// is not checked, so a failed delete shows up only if the copy itself fails.
			if (worldTarget.exists()) {
    			MappingFileUtil.releaseFile(worldTarget);
        		worldTarget.delete();
			}
			Message.print(MappingFileUtil.class.getSimpleName(), "Copy world-source '" + worldSourceName + "' to world-target '" + worldTargetName + "'");
			Files.copyFile(worldSource, worldTarget, null);
		}
	}

	/**
	 * Copy the consummer ord file
	 * @param fileSource The source
	 * @param fileTarget The target to copy 
	 */
	public static void copyOrdFile(File fileSource, File fileTarget) throws Exception {
		//Create the ord source filename (source_image)
		String ordSourceName = Files.replaceExtension(fileSource.getPath(), "ord");
		// The ord sidecar is expected beside the source image, with the same base name and the
		// extension "ord".
		File ordSource = new File(ordSourceName);
		// A source with no ord sidecar is skipped silently.
		if (ordSource.exists()) {
			//Create the ord target filename (consummer_image)
	        String ordTargetName = Files.replaceExtension(fileTarget.getPath(), "ord");
	        File ordTarget = new File(ordTargetName);
	        // Same release-then-delete step as for world files, so the copy does not meet a target
	        // that is held or already present.
	        if (ordTarget.exists()) {
    			MappingFileUtil.releaseFile(ordTarget);
	        	ordTarget.delete();
	        }	        
			Message.print(MappingFileUtil.class.getSimpleName(), "Copy ord-source '" + ordSourceName + "' to ord-target '" + ordTargetName + "'");
			Files.copyFile(ordSource, ordTarget, null);
		}
	}
	/**
	 * Copy the consummer olg file
	 * @param fileSource The source
	 * @param fileTarget The target to copy 
	 */
	public static void copyOlgFile(File fileSource, File fileTarget) throws Exception {
		//Create the olg source filename (source_image)
		String olgSourceName = Files.replaceExtension(fileSource.getPath(), "olg");
		// The olg sidecar follows the same naming rule as the ord file, with the extension "olg".
		File olgSource = new File(olgSourceName);
		if (olgSource.exists()) {
			//Create the olg target filename (consummer_image)
	        String olgTargetName = Files.replaceExtension(fileTarget.getPath(), "olg");
	        File olgTarget = new File(olgTargetName);
	        // An existing olg target is released and deleted before being replaced; the delete
	        // result is ignored.
	        if (olgTarget.exists()) {
    			MappingFileUtil.releaseFile(olgTarget);
	        	olgTarget.delete();
	        }	        
			Message.print(MappingFileUtil.class.getSimpleName(), "Copy olg-source '" + olgSourceName + "' to olg-target '" + olgTargetName + "'");
			Files.copyFile(olgSource, olgTarget, null);
		}
	}

    /**
     * Run the image convertor
     * @param file_source ECW / Standard image
     * @param file_consummer standard image to convert
     * @param prop Properties for image conversion
     */
    public static WriteStatus convertImage(String file_source, String file_consummer, Properties prop) throws Exception {
        Message.print(MappingFileUtil.class.getSimpleName(), "Converting file " + file_source + "\n to " + file_consummer);
        // The status may be null, in which case nothing is reported; codes 2 to 6 are logged and
        // shown in a modal error dialog, any other code passes silently, and the status is
        // returned in every case so the caller can check it.
        WriteStatus wit = ImageConvertor.convertImage(file_source, file_consummer, prop, null);
        if(wit != null) {
            switch (wit.getErrorCode()) {
                case 2:
                    Message.printError(MappingFileUtil.class.getSimpleName(), "Invalid image type : " + wit.getErrorMessage());
                    MessageDialog.showErrorDialog(null, "Invalid image type : " + wit.getErrorMessage(),
                            Settings.getLanguage("gim.error", "Error"));
                    break;
                case 3:
                    Message.printError(MappingFileUtil.class.getSimpleName(), "Invalid pixelsize : " + wit.getErrorMessage());
                    MessageDialog.showErrorDialog(null, "Invalid pixelsize : " + wit.getErrorMessage(),
                            Settings.getLanguage("gim.error", "Error"));
                    break;
                // Unlike the other cases, the dialog text comes from a localized setting and does
                // not include the status message.
                case 4: {
                    Message.printError(MappingFileUtil.class.getSimpleName(), "The given image is too large (+500MB uncompressed) for this (free) version of the ECW compressor");
                    String title = Settings.getLanguage("gim.error", "Error");
                    MessageDialog.showErrorDialog(null, Settings.getLanguage("gim.ecw.file.too.large", "The given image is too large (+500MB uncompressed) for this (free) version of the ECW compressor"),
                            title);
                    break;
                }
                case 5:
                    Message.printError(MappingFileUtil.class.getSimpleName(), "The given image is too small : " + wit.getErrorMessage());
                    MessageDialog.showErrorDialog(null, "The given image is too small : " + wit.getErrorMessage(),
                            Settings.getLanguage("gim.error", "Error"));
                    break;
                case 6:
                    Message.printError(MappingFileUtil.class.getSimpleName(), "Undefined error : " + wit.getErrorMessage());
                    MessageDialog.showErrorDialog(null, "Undefined error : " + wit.getErrorMessage(),
                            Settings.getLanguage("gim.error", "Error"));
                    break;
            }
        }
        return wit;
    }
    
    /**
     * Split a text in case of too length for dialog
     * 
     * @param text
     * @return formatted test
     */   
    public static String split(String text) {
    	// The text is cut into chunks of 47 characters, joined with "<p>" inside an html wrapper.
    	// For a 100-character text the chunks are 47, 47 and 6 characters, giving "<html>" + c1 +
    	// "<p>" + c2 + "<p>" + c3 + "</html>"; an empty text gives "<html></html>".
    	int cutSize = 47;
    	var tokens = new ArrayList<String>();
    	// Text of exactly 47 characters stays in one chunk, since the loop only cuts while the
    	// length is greater than 47.
    	while (text.length() > cutSize) {
    		tokens.add(text.substring(0, cutSize));
    		text = text.substring(cutSize);
    	}
    	tokens.add(text);
    	var html = new StringBuilder();
    	for (int i = 0; i < tokens.size(); i++) {
    		if (i > 0 ) {
    			html.append("<p>");
    		}
    		html.append(tokens.get(i));
    	}
        return "<html>" + html.toString() + "</html>";
    }    
    
    /**
     * Resolve the attribute value from the operation
     * @param resource_descriptor
     * @param atrname
     * @return value
     */
    private static String resolveAttributeValue(ResourceDescriptor resource_descriptor, String atrname) {
        // The labelled loop lets a bracketed reference restart the lookup under a new attribute
        // name without recursion.
        search:
        while (true) {
            ResourceOperation[] ros = resource_descriptor.getOperations();
            for (ResourceOperation ro : ros) {
                // Only the first AddFunctionAttribute operation is consulted, because every path
                // inside this branch either returns or restarts the search.
                if (ro instanceof AddFunctionAttribute) {
                    AddFunctionAttribute afa = (AddFunctionAttribute) ro;
                    AttributeDefinition ad = afa.findAttribute(1L, "Attributes", atrname, true);
                    // An attribute not found in the "Attributes" group gives null, which callers
                    // treat as "no value".
                    if(ad == null) return null;
                    String expression = ad.getExpression();
                    // Surrounding double quotes are stripped, so the expression "Cam A" in quotes
                    // yields Cam A.
                    if (expression.startsWith("\"") && expression.endsWith("\"")) {
                        // An empty quoted expression (just two quote marks) is replaced by the
                        // default name "Camera".
                        if(expression.trim().length()==2) {
                            expression = "Camera";
                        } else {
                            expression = expression.substring(1, expression.length() - 1);
                        }
                    }
                    // The bracket test runs after quote stripping, so both [Model] and a quoted
                    // [Model] redirect the lookup to the attribute named Model.
                    if (expression.startsWith("[") && expression.endsWith("]")) {
                        //The expression references another attribute: restart the search with it
                        atrname = expression.substring(1, expression.length() - 1);
                        continue search;
                    }
                    return expression;
                }
            }
            // A descriptor with no AddFunctionAttribute operation gives null.
            return null;
        }
    }

    /**
     * Find the real attribute name in the original database
     *
     * @param resource_descriptor
     * @param atrname
     * @return real value
     */
    private static String findAttributeName(ResourceDescriptor resource_descriptor, String atrname) {
        // Like resolveAttributeValue, only the first AddFunctionAttribute is checked, but with the
        // last lookup flag false and no expression handling; the stored name is returned, not its
        // value.
        ResourceOperation[] ros = resource_descriptor.getOperations();
        for (ResourceOperation ro : ros) {
            if (ro instanceof AddFunctionAttribute) {
                AddFunctionAttribute afa = (AddFunctionAttribute) ro;
                AttributeDefinition ad = afa.findAttribute(1L, "Attributes", atrname, false);
                if(ad == null) return null;
                return ad.getName();
            }
        }
        return null;
    }

    /**
     * Set the value of the attribute in the database (into the operation)
     * @param resource_descriptor
     * @param atrname
     * @param value
     */
    private static void setAttributeValue(ResourceDescriptor resource_descriptor, String atrname, String value) {
        // Unlike the two readers, this sets the value on every AddFunctionAttribute operation in
        // the descriptor, not just the first.
        ResourceOperation[] ros = resource_descriptor.getOperations();
        for (ResourceOperation ro : ros) {
            if (ro instanceof AddFunctionAttribute) {
                AddFunctionAttribute afa = (AddFunctionAttribute) ro;
                afa.setAttribute(1L, "Attributes", atrname, value);
            }
        }
    }
    
	/**
	 * Returns the value of the properties of the first DataSetCRS operation, or null when the
	 * descriptor is null or holds no such operation.
	 */
	public static String findCRSAttribute(ResourceDescriptor resource_descriptor) {
		if(resource_descriptor == null) {
			return null;
		}
		var ros = resource_descriptor.getOperations();
		for (var ro : ros) {
			if (ro instanceof DataSetCRS) {
				var dcrs = (DataSetCRS) ro;
				var dkey = dcrs.getAllProperties();
				return dkey.getValue();
			}
		}
		return null;
	}

    /**
     * Method to retrieve the import_locations.ord file
     *
     * @param fstq
     * @return the import_locations.ord file
     */
    public static File getImportLocationsOrd(File fstq) {
    	// A null folder gives null instead of a NullPointerException from the File constructor.
    	if(fstq==null) {
    		return null;
    	}
        // The file is looked up at <folder>/import/import_locations.ord; null is returned if
        // either the directory or the file is missing.
        File import_location = new File(fstq, "import");
        if (import_location.exists()) {
            File import_locations_ord = new File(import_location, "import_locations.ord");
            if (import_locations_ord.exists()) {
                return import_locations_ord;
            }
        }
        return null;
    }

    /**
     * Get the camera name in the import_locations.ord file
     *
     * @param fstq
     * @return the name of the camera
     */
    public static String getCameraName(File fstq) {
    	// The folder name is the fallback when there is no ord file, when it cannot be parsed, or
    	// when an exception occurs.
    	if(fstq==null) {
    		return null;
    	}
        try {
            //Try to read the attributes in the import_locations.ord
            File import_locations_ord = getImportLocationsOrd(fstq);
            if (import_locations_ord != null) {
                ResourceDescriptor resource_descriptor = ResourceDescriptor.read(import_locations_ord.getPath());
                if(resource_descriptor == null) {
                    return fstq.getName();
                }
                // If the descriptor has no camera name attribute, this returns null and not the
                // folder name.
                return resolveAttributeValue(resource_descriptor, PhotoAttributes.CAMERA_NAME.getName());
            }
            //The camera name is the name of the file on the disk
            else {
                return fstq.getName();
            }
        } catch (Exception ex) {
            Message.printError(MappingFileUtil.class.getSimpleName(), ex, "Error while get the camera name.");
            return fstq.getName();
        }
    }

    /**
     * Returns the camera Attributes 
     *
     * @param fstq
     * @return the CameraAttributes
     */
    public static CameraAttributes getCameraAttributes(File fstq) {
        // A null folder also ends in null here, because getImportLocationsOrd returns null for it.
        try {
            //Try to read the attributes in the import_locations.ord
            File import_locations_ord = getImportLocationsOrd(fstq);
            if (import_locations_ord != null) {
                ResourceDescriptor resource_descriptor = ResourceDescriptor.read(import_locations_ord.getPath());
                if(resource_descriptor == null) {
                    return null;
                }
                //GET THE NAME
                String name = resolveAttributeValue(resource_descriptor, PhotoAttributes.CAMERA_NAME.getName());
                Message.print(MappingFileUtil.class.getSimpleName(), "Name camera : " + name);
                // Name and description fall back to the folder name when they are unresolved,
                // while the CRS is passed on as null if absent.
                if(name == null) {
                	name = fstq.getName();
                }
                //GET THE DESCRIPTION
                String description = resolveAttributeValue(resource_descriptor, PhotoAttributes.CAMERA_DESCRIPTION.getName());
                Message.print(MappingFileUtil.class.getSimpleName(), "Description camera : " + description);
                if(description == null) {
                	description = fstq.getName();
                }
                //GET THE CRS                
                String crs = findCRSAttribute(resource_descriptor);
                Message.print(MappingFileUtil.class.getSimpleName(), "CRS camera : " + crs);
                
                CameraAttributes result = new CameraAttributes(name, description, crs);
                return result;
            }
            return null;
        } catch (Exception ex) {
            Message.printError(MappingFileUtil.class.getSimpleName(), ex, "Error while get the camera attributes.");
            return null;
        }
    }

    /**
     * Set the leverarm result in the camera attributes
     *
     * @param fstq  The camera folder
     * @param array The results of leverarm
     * @return true if the descriptor was written
     */
    public static boolean applyLeverarmResults(File fstq, String[] array) {
        try {
            Message.print(MappingFileUtil.class.getSimpleName(), "Try to apply leverarm results");
            // Exactly six values are required, in the order delta X, Y, Z, pan, tilt and roll; any
            // other length leaves the file untouched and returns false.
            if (array == null || array.length != 6) {
                return false;
            }
            File import_locations_ord = getImportLocationsOrd(fstq);
            if (import_locations_ord == null) {
                return false;
            }
            ResourceDescriptor resource_descriptor = ResourceDescriptor.read(import_locations_ord.getPath());
            if(resource_descriptor == null) {
                return false;
            }
            //SET DELTA X
            String name_dx = findAttributeName(resource_descriptor, PhotoAttributes.CAMERA_DELTA_X.getName());
            Message.print(MappingFileUtil.class.getSimpleName(), "Name Delta X : " + name_dx);
            if (name_dx != null) {
                setAttributeValue(resource_descriptor, PhotoAttributes.CAMERA_DELTA_X.getName(), array[0]);
            }
            //SET DELTA Y
            String name_dy = findAttributeName(resource_descriptor, PhotoAttributes.CAMERA_DELTA_Y.getName());
            Message.print(MappingFileUtil.class.getSimpleName(), "Name Delta Y : " + name_dy);
            if (name_dy != null) {
                setAttributeValue(resource_descriptor, PhotoAttributes.CAMERA_DELTA_Y.getName(), array[1]);
            }
            //SET DELTA Z
            String name_dz = findAttributeName(resource_descriptor, PhotoAttributes.CAMERA_DELTA_Z.getName());
            Message.print(MappingFileUtil.class.getSimpleName(), "Name Delta Z : " + name_dz);
            if (name_dz != null) {
                setAttributeValue(resource_descriptor, PhotoAttributes.CAMERA_DELTA_Z.getName(), array[2]);
            }
            //SET DELTA PAN
            String name_dpn = findAttributeName(resource_descriptor, PhotoAttributes.CAMERA_DELTA_PAN.getName());
            Message.print(MappingFileUtil.class.getSimpleName(), "Name Delta Pan : " + name_dpn);
            if (name_dpn != null) {
                setAttributeValue(resource_descriptor, PhotoAttributes.CAMERA_DELTA_PAN.getName(), array[3]);
            }
            //SET DELTA TILT
            String name_dt = findAttributeName(resource_descriptor, PhotoAttributes.CAMERA_DELTA_TILT.getName());
            Message.print(MappingFileUtil.class.getSimpleName(), "Name Delta Tilt : " + name_dt);
            if (name_dt != null) {
                setAttributeValue(resource_descriptor, PhotoAttributes.CAMERA_DELTA_TILT.getName(), array[4]);
            }
            //SET DELTA ROLL
            String name_dr = findAttributeName(resource_descriptor, PhotoAttributes.CAMERA_DELTA_ROLL.getName());
            Message.print(MappingFileUtil.class.getSimpleName(), "Name Delta Roll : " + name_dr);
            if (name_dr != null) {
                setAttributeValue(resource_descriptor, PhotoAttributes.CAMERA_DELTA_ROLL.getName(), array[5]);
            }
            //DONE
            return resource_descriptor.write();
        } catch (Exception ex) {
            Message.printError(MappingFileUtil.class.getSimpleName(), ex, "Error while apply leverarm results.");
            return false;
        }
    }
}
