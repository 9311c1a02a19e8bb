package com.torvibex.app.ext.gps_fotografie.file_formats;

import com.torvibex.app.edl.util.DataObjectMap;

/**
 * This class contains parameters for using the plugin file formats
 *
 */
public class FileFormatsParameters {

    /**
     * This parameter specifies if the file formats are used in the plugin
     */
    public static String FILE_FORMATS = "FILE_FORMATS";

    public static String XML_RECORDS = "RECORDS";

    public static String XML_RECORD = "RECORD";


    /**
     * Get if tables or file formats are used.
     * True is file formats.
     * False is tables.
     * @param optionsMap options to read the setting from
     * @return true if file formats are used
     */
    public static boolean tablesOrFileFormats(DataObjectMap optionsMap){
        // Only the exact, case-sensitive value 'true' selects file formats. A missing key defaults
        // to 'false', and any other value means tables.
        String tof = optionsMap.getString(FileFormatsParameters.FILE_FORMATS, "false");
        if(tof.equals("true")){
            return true;
        } else {
            return false;
        }
    }

}
