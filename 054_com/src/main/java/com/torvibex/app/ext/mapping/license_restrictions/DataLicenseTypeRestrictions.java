package com.torvibex.app.ext.mapping.license_restrictions;

import com.torvibex.app.ext.mapping.util.MappingUtil;
import com.torvibex.orbitx.driver.ovf.OVFFile;
import com.torvibex.orbitx.driver.ovt.OVTDataSet;
import com.torvibex.orbitx.pointcloud.format.opc.OPCFile;
import com.torvibex.tool.Files;
import com.torvibex.tool.license.Resources;
import com.torvibex.tool.message.Message;
import com.torvibex.toolx.image.ext.oif.OIFReader;

import java.io.File;

/**
 * Static checks that the license-check files found under a mapping directory carry an accepted
 * license type.
 */
public class DataLicenseTypeRestrictions {

	
	/**
	 * Validate directory with orbit resources (ovt, ovf, opc, omi).
	 * @param mappingDir Mapping directory.
	 * @return True if all orbit resources are valid; otherwise, false.
	 */
	public static boolean checkMappingDirectory(File mappingDir){
		// Look for restricted resources inside the mapping directory.
		Message.print("DataLicenseTypeRestrictions",
				"Check Orbit resources in mapping directory : "+mappingDir.getAbsolutePath());
    // Check the mapping directory.
    if(!mappingDir.exists())
    {
      // A missing directory fails without showing a license dialog.
      Message.printError("DataLicenseTypeRestrictions",
          "Mapping directory not found!");
      return false;
    }
		// The result is null when every checked file passes, the literal "error" when the scan
		// threw, or the absolute path of the first rejected file. An absolute path never equals
		// "error", so the cases cannot collide.
		String restrictedResource = findRestrictedResource(mappingDir);
		Message.print("DataLicenseTypeRestrictions",
				"Valid Orbit resource? "+restrictedResource);
		// If no restricted entries --> true.
		if(restrictedResource==null){
			return true;
		}
		// If error --> false.
		if(restrictedResource.equals("error")){
			Message.printError("DataLicenseTypeRestrictions",
					"Restricted resource cannot be opened!");
			return false;
		}
		else{
			// Show warning dialogs, if any restricted entries.
			Message.printError("DataLicenseTypeRestrictions",
					"Restricted resource cannot be opened : "+restrictedResource);
			// This is -1 when the type cannot be read; that value is passed to the dialog
			// unchanged.
			int restriction = getLicenseType(restrictedResource);
			Resources.showWarningDialogResource(restriction);
			return false;
		}
	}
	
	
	/**
	 * Check if file has special names to check validation.
	 * @param file File to validate.
	 * @return True if file has a special name; otherwise, false.  
	 */
	private static boolean isLicenseCheckFile(final File file) {
		// Only these exact, case-sensitive names are license-check files. Other files with the
		// same extensions are skipped, except the sampled omi file.
		String fileName = file.getName();
		if(fileName.equals("point_cloud.opc")){
			return true;
		}
		else if(fileName.equals("envelope.ovf")){
			return true;
		}
		else if(fileName.equals("trajectory1.ovf")){
			return true;
		}
		else if(fileName.equals("trajectory.ovf")){
			return true;
		}
		else if(fileName.equals("trajectory_simplified.ovt")){
			return true;
		}
		else if(fileName.equals("locations.ovt")){
			return true;
		}
		else if(fileName.equals("ortho.omi")){
			return true;
		}
		else{
			return false;
		}
	}
	

	/**
	 * Validate the version of the ovt file.
	 * @param fileName OVT filename.
	 * @return True if OVT file is correct, otherwise false. 
	 */
	private static boolean isCorrectOvtVersion(String fileName) {
		// Any exception counts as a wrong version. The file is then only warned about and skipped,
		// not reported as restricted.
		try{
			// Check the ovt version.
			return OVTDataSet.correctVersion(fileName);
		}
		catch(Exception e){
			return false;
		}
	}
	
	/**
	 * Validate OVF file.
	 * @param fileName OVF filename.
	 * @return True if OVF file is correct, otherwise false.
	 */
	private static boolean isValidOvfVersion(String fileName){
		// Passing only means getVersion did not throw; the returned version is not examined.
		try{
			// Check the ovf version.
			OVFFile.getVersion(fileName);
			return true;
		}
		catch(Exception e){
			return false;
		}
	}
	
	/**
	 * Validate OPC file.
	 * @param fileName OPC filename.
	 * @return True if OPC file is correct, otherwise false.
	 */
	private static boolean isValidOpcVersion(String fileName){
		try{
			// Check the opc version.
			int version = OPCFile.getVersion(fileName);
			// A negative version is treated as unreadable.
			if(version>=0){
				return true;
			}
			else{
				return false;
			}
		}
		catch(Exception e){
			return false;
		}
	}
	
	/**
	 * Valid OMI file.
	 * @param fileName OMI filename.
	 * @return True if OMI file is correct, otherwise false.
	 */
	private static boolean isValidOmiVersion(String fileName){
		try{
			// Check the omi version.
			OIFReader.getVersion(fileName);
			return true;
		}
		catch(Exception e){
			return false;
		}
	}
	

	/**
	 * Find restricted resource in a directory.
	 * @param mappingDirectory Mapping directory.
	 * @return Filename of a restricted resource. If null, no entry was found.
	 */
	private static String findRestrictedResource(File mappingDirectory){
		// Any exception yields "error", including the NullPointerException when listFiles returns
		// null for an unreadable path.
		try{
			// Check for license-check files inside the given directory.
			boolean foundOmi = false;
			// Scan entries of the mapping directory.
			File[] listEntries = mappingDirectory.listFiles();
			// The scan stops at the first rejected file. listFiles order is unspecified, so which
			// file is reported can vary.
			for(int i=0; i<listEntries.length; i++){
				File entry = listEntries[i];
				// Only planar image directories and the named subdirectories below are descended
				// into; all other directories are ignored.
				if(entry.isDirectory()){
					// Directory --> scan?
					boolean scan = false;
					if(MappingUtil.isImagePlanarDirectory(entry)){
						// Scan Planar Image directory.
						scan = true;
					}
					else if(entry.getName().equals("envelope")){
						// Scan Envelope ovf.
						scan = true;
					}
					else if(entry.getName().equals("panorama1")){
						// Scan panorama directory.
						scan = true;
					}
					else if(entry.getName().equals("trajectory_simplified")){
						// Scan Trajectory ovt.
						scan = true;
					}
					else if(entry.getName().equals("trajectory")){
						// Scan Trajectory directory.
						scan = true;
					}
					else if(entry.getName().equals("pointcloud")){
						// Scan Point Cloud directory.
						scan = true;
					}
					else if(entry.getName().equals("ortho")){
						// Scan Ortho directory.
						scan = true;
					}
					else if(entry.getName().equals("processed")){
						// Scan processed directory.
						scan = true;
					}
					// Scan?
					if(scan){
						// After each scanned subdirectory, the next omi file at this level may be
						// sampled again.
						foundOmi = false;
						// Scan directory.
						// Recursive call.
						String sub = findRestrictedResource(entry);
						if(sub!=null){
							// Found resource.
							return sub;
						}
					}
				}
				else{
					// File --> valid?
					boolean valid = false;
					String filename = entry.getAbsolutePath();
					// The extension comparison is case-sensitive, so files such as "X.OVT" are not
					// checked.
					String ext = Files.getExtension(filename);
					if(ext.equals("ovt")){
						// OVT
						// Check restrictions.
						if(isLicenseCheckFile(entry)){
							// A file that fails the version check is logged and the scan goes on,
							// so it never blocks the directory.
							if(!isCorrectOvtVersion(filename)){
								Message.printWarning("DataLicenseTypeRestrictions",
										"Wrong ovt file : "+filename);
							}
							else{
								Message.print("DataLicenseTypeRestrictions",
										"License-check file : "+filename);
								valid = OVTDataSet.hasValidLicenseType(filename);
								if(!valid){
									return filename;
								}
							}
						}
					}
					else if(ext.equals("ovf")){
						// OVF
						// Check restrictions.
						if(isLicenseCheckFile(entry)){
							if(!isValidOvfVersion(filename)){
								Message.printWarning("DataLicenseTypeRestrictions",
										"Wrong ovf file : "+filename);
							}
							else{
								Message.print("DataLicenseTypeRestrictions",
										"License-check file : "+filename);
								valid = OVFFile.hasValidLicenseType(filename);
								if(!valid){
									return filename;
								}
							}
						}
					}
					else if(ext.equals("opc")){
						// OPC
						// Check restrictions.
						if(isLicenseCheckFile(entry)){
							if(!isValidOpcVersion(filename)){
								Message.printWarning("DataLicenseTypeRestrictions",
										"Wrong opc file : "+filename);
							}
							else{
								Message.print("DataLicenseTypeRestrictions",
										"License-check file : "+filename);
								valid = OPCFile.hasValidLicenseType(filename);
								if(!valid){
									return filename;
								}
							}
						}
					}
					else if(ext.equals("omi")){
						// OMI
						// Check restrictions.
						if(isLicenseCheckFile(entry)){
							if(!isValidOmiVersion(filename)){
								Message.printWarning("DataLicenseTypeRestrictions",
										"Wrong omi file : "+filename);
							}
							else{
								Message.print("DataLicenseTypeRestrictions",
										"License-check file : "+filename);
								valid = OIFReader.hasValidLicenseType(filename);
								if(!valid){
									return filename;
								}
							}
						}
						else if(!foundOmi){
							// Check only one file.
							File parent = entry.getParentFile();
							if(parent.getName().equals("processed")){
								// Processed data.
								if(!isValidOmiVersion(filename)){
									Message.printWarning("DataLicenseTypeRestrictions",
											"Wrong omi file : "+filename);
								}
								else{
									Message.print("DataLicenseTypeRestrictions",
											"License-check file : "+filename);
									foundOmi = true;
									valid = OIFReader.hasValidLicenseType(filename);
									if(!valid){
										return filename;
									}
								}
							}
						}
					}
				}
			}
			
			// All files are valid!
			return null;
		}
		catch(Exception e){
			Message.printError("DataLicenseTypeRestrictions",
					e,
					"Error while validation directory with orbit resources.");
			// Sentinel value that checkMappingDirectory tests for by string equality.
			return "error";
		}
	}
	
	
	/**
	 * Get license type of a filename.
	 * @param fileName Filename.
	 * @return License type. In case of fail or restriction not found, return -1.
	 */
	private static int getLicenseType(String fileName){
		// Returns -1 for null, for an unknown extension and for any read failure.
		if(fileName==null){
			return -1;
		}
		try{
			// Call the correspondent method to get the license type, depending on the file extension.
			if(Files.getExtension(fileName).equals("ovt")){
				// OVT.
				return OVTDataSet.getLicenseType(fileName);
			}
			else if(Files.getExtension(fileName).equals("ovf")){
				// OVF.
				return OVFFile.getLicenseType(fileName);
			}
			else if(Files.getExtension(fileName).equals("opc")){
				// OPC.
				return OPCFile.getLicenseType(fileName);
			}
			else if(Files.getExtension(fileName).equals("omi")){
				// OMI.
				return OIFReader.getLicenseType(fileName);
			}
		}
		catch(Exception e){
			Message.printError("DataLicenseTypeRestrictions",
					e,
					"Error while get license type.");
		}
		return -1;
	}
}
