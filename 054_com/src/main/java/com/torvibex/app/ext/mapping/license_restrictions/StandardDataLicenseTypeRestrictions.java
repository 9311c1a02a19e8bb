package com.torvibex.app.ext.mapping.license_restrictions;

import com.torvibex.orbitx.driver.ovf.OVFFile;
import com.torvibex.orbitx.driver.ovt.OVTDataSet;
import com.torvibex.orbitx.pointcloud.format.opc.OPCFile;
import com.torvibex.tool.Files;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.license.Resources;
import com.torvibex.tool.message.Message;
import com.torvibex.toolx.image.ext.oif.OIFReader;

/**
 * Static check that a standard data file (one opened by name, outside a mapping directory)
 * carries an accepted license type.
 */
public class StandardDataLicenseTypeRestrictions {

    /**
     * Check the license type of a data file. Only local ovt, ovf, opc and omi files carry a license
     * type; any other name passes. A file with a restricted license type is refused with the
     * license warning, and so is a file whose license type can't be read.
     * @param fileName the data file name
     * @return true if the file may be opened; otherwise, false
     */
    public static boolean checkFileName(String fileName) {
        if ((fileName == null) || !FileSystem.fileExists(fileName)) {
            return true;
        }
        String ext = Files.getExtension(fileName);
        try {
            /* Read the license type, depending on the file extension. */
            boolean valid;
            int licenseType;
            if (ext.equals("ovt")) {
                valid = OVTDataSet.hasValidLicenseType(fileName);
                licenseType = valid ? -1 : OVTDataSet.getLicenseType(fileName);
            }
            else if (ext.equals("ovf")) {
                valid = OVFFile.hasValidLicenseType(fileName);
                licenseType = valid ? -1 : OVFFile.getLicenseType(fileName);
            }
            else if (ext.equals("opc")) {
                valid = OPCFile.hasValidLicenseType(fileName);
                licenseType = valid ? -1 : OPCFile.getLicenseType(fileName);
            }
            else if (ext.equals("omi")) {
                valid = OIFReader.hasValidLicenseType(fileName);
                licenseType = valid ? -1 : OIFReader.getLicenseType(fileName);
            }
            else {
                return true;
            }
            /* A restricted file is refused with the license warning. */
            if (!valid) {
                Message.printError("StandardDataLicenseTypeRestrictions", "Restricted resource cannot be opened : " + fileName);
                Resources.showWarningDialogResource(licenseType);
            }
            return valid;
        }
        catch (Exception e) {
            Message.printError("StandardDataLicenseTypeRestrictions", e, "Error while checking the license type of '" + fileName + "'");
            return false;
        }
    }
}
