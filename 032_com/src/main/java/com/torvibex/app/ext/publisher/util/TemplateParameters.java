package com.torvibex.app.ext.publisher.util;

import com.torvibex.tool.Files;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.resource.Resources;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Template parameters.
 *
 */
public final class TemplateParameters {

    // Template parameters designate an area in a file where we can insert values
    public static final String PARAM_CRS = "{PARAM_CRS}";
    public static final String PARAM_CRS2 = "{PARAM_CRS2}";
    public static final String PARAM_CAMERA_HEIGHT = "{PARAM_CAMERA_HEIGHT}";
    public static final String PARAM_TIMESTAMP_OFFSET = "{PARAM_TIMESTAMP_OFFSET}";

    // File extensions that support template parameter substitution
    private static final String[] SUPPORTED_EXTENSIONS = new String[]{"omr", "ord", "olg", "ini"};

    /**
     * Template parameters.
     */
    private TemplateParameters() {
    }

    /**
     * Get template parameter name.
     *
     * @param name Parameter name.
     * @return Template parameter name.
     */
    public static String getTemplateParameterName(String name) {
        return "{" + name + "}";
    }

    /**
     * Get template parameter names from OMR file.
     *
     * @param omr OMR file.
     * @return Template parameters.
     * @throws Exception
     */
    public static String[] getTemplateParameters(File omr) throws Exception {

        // Get template parameters section from OMR file
        Properties properties = Resources.getProperties(omr.getPath());
        String source = properties.getProperty("template.parameters", "").trim();
        if (source.length() == 0) {
            return new String[0];
        }

        // Split template parameters
        String[] split = Strings.split(source, ";");
        String[] parameterNames = new String[split.length];
        for (int i = 0; i < parameterNames.length; i++) {
            parameterNames[i] = getTemplateParameterName(split[i]);
        }
        return parameterNames;
    }

    /**
     * Get template parameter names for file extension from OMR file.
     *
     * @param omr           OMR file.
     * @param fileExtension File Extension.
     * @return Template parameters.
     * @throws Exception
     */
    public static String[] getTemplateParameters(File omr, String fileExtension) throws Exception {

        // Get template parameters section from OMR file
        Properties properties = Resources.getProperties(omr.getPath());
        String source = properties.getProperty("template.parameters." + fileExtension, "").trim();
        if (source.length() == 0) {
            return new String[0];
        }

        // Split template parameters
        String[] split = Strings.split(source, ";");
        String[] parameterNames = new String[split.length];
        for (int i = 0; i < parameterNames.length; i++) {
            parameterNames[i] = getTemplateParameterName(split[i]);
        }
        return parameterNames;
    }

    /**
     * Remove all template parameters.
     *
     * @param omrFile OMR file.
     * @throws Exception
     */
    public static void removeTemplateParameters(File omrFile) throws Exception {

        // Read OMR file
        if (!omrFile.exists()) {
            return;
        }
        Properties properties = Resources.getProperties(omrFile.getPath());
        if (properties == null) {
            return;
        }

        // Remove all "template.parameters*" properties
        Properties newProperties = new Properties();
        for (Object propertyKey : properties.keySet()) {
            String property = propertyKey.toString();
            if (!property.startsWith("template.parameters")) {
                newProperties.put(propertyKey, properties.get(propertyKey));
            }
        }

        // Save to OMR file
        Resources.setProperties(omrFile.getPath(), newProperties, "Orbit Mapping Resource");
    }

    /**
     * Get parameter name for coordinate reference system from OMR file.
     *
     * @param omrFile OMR file.
     * @return Parameter name or null.
     * @throws Exception
     */
    public static String getCRSParameter(File omrFile) throws Exception {

        // Get template parameters from OMR file
        String[] parameters = getTemplateParameters(omrFile);
        if (parameters.length == 0) {
            return null;
        }

        // Return CRS parameter name
        for (int i = 0; i < parameters.length; i++) {
            String parameter = parameters[i];
            if (parameter.equals(TemplateParameters.PARAM_CRS)) {
                return parameter;
            }
        }
        return null;
    }

    /**
     * Get parameter name for second coordinate reference from OMR file.
     *
     * @param omrFile OMR file.
     * @return Parameter name or null.
     * @throws Exception
     */
    public static String getCRS2Parameter(File omrFile) throws Exception {

        // Get template parameters from OMR file
        String[] parameters = getTemplateParameters(omrFile);
        if (parameters.length == 0) {
            return null;
        }

        // Return second CRS parameter name
        for (int i = 0; i < parameters.length; i++) {
            String parameter = parameters[i];
            if (parameter.equals(TemplateParameters.PARAM_CRS2)) {
                return parameter;
            }
        }
        return null;
    }

    /**
     * Get parameter name for camera height from OMR file.
     *
     * @param omrFile OMR file.
     * @return Parameter name or null.
     * @throws Exception
     */
    public static String getCameraHeightParameter(File omrFile) throws Exception {

        // Get template parameters from OMR file
        String[] parameters = getTemplateParameters(omrFile);
        if (parameters.length == 0) {
            return null;
        }

        // Return camera height parameter name
        for (int i = 0; i < parameters.length; i++) {
            String parameter = parameters[i];
            if (parameter.equals(TemplateParameters.PARAM_CAMERA_HEIGHT)) {
                return parameter;
            }
        }
        return null;
    }

    /**
     * Get camera height from OMR file.
     *
     * @param omrFile OMR File.
     * @return Camera height.
     * @throws Exception
     */
    public static double getCameraHeight(File omrFile) throws Exception {

        // Get camera height from OMR file
        Properties omrProperties = Resources.getProperties(omrFile.getPath());
        return Numbers.getDouble(omrProperties.getProperty("photo.camera.height"), (double) 0);
    }

    /**
     * Get parameter name for timestamp offset from OMR file.
     *
     * @param omrFile OMR file.
     * @return Parameter name or null.
     * @throws Exception
     */
    public static String getTimestampOffsetParameter(File omrFile) throws Exception {

        // Get template parameters from OMR file
        String[] parameters = getTemplateParameters(omrFile);
        if (parameters.length == 0) {
            return null;
        }

        // Return timestamp offset parameter name
        for (int i = 0; i < parameters.length; i++) {
            String parameter = parameters[i];
            if (parameter.equals(TemplateParameters.PARAM_TIMESTAMP_OFFSET)) {
                return parameter;
            }
        }
        return null;
    }

    /**
     * Get timestamp offset from OMR file.
     *
     * @param omrFile OMR File.
     * @return Timestamp offset.
     * @throws Exception
     */
    public static double getTimestampOffset(File omrFile) throws Exception {

        // Get timestamp offset from OMR file
        Properties omrProperties = Resources.getProperties(omrFile.getPath());
        return Numbers.getDouble(omrProperties.getProperty("timestamp.offset"), (double) 0);
    }

    // Generic syntax for template parameter:
    //
    // {PARAM_NAME}
    //
    // We will set the template parameters in the files located in directory 'path'
    // Properties key -> value
    public static void processDirectory(File path, Properties properties) {
        Message.print("TemplateParameters", "Replacing template parameters in directory '" + path + "'");
        for (String propertyName : properties.stringPropertyNames()) {
            Message.print("TemplateParameters", "Parameter '" + propertyName + "' has value '" + properties.getProperty(propertyName) + "'");
        }
        if (properties.size() == 0) {
            return;
        }

        // Search for files to process
        ArrayList<String> allFiles = new ArrayList<String>();
        String[] extensions = SUPPORTED_EXTENSIONS;
        for (String extension : extensions) {
            String[] files = Files.listFiles(path, "*." + extension, true);
            for (String file : files) {
                allFiles.add(file);
            }
        }

        // Process all matching files
        Message.print("TemplateParameters", "Checking " + allFiles.size() + " files for template parameters");
        if (allFiles.size() == 0) {
            return;
        }
        for (String file : allFiles) {
            try {
                boolean replaced = Files.searchAndReplace(file, properties);
                if (replaced) {
                    Message.print("TemplateParameters", "Replaced parameters in file '" + file + "'");
                }
            } catch (Exception ex) {
                Message.printError("TemplateParameters", ex, "Error while replacing parameters in file '" + file + "'");
            }
        }
        Message.print("TemplateParameters", "Replaced all parameters");
    }

    // Generic syntax for template parameter:
    //
    // {PARAM_NAME}
    //
    // We will set the template parameters in the file 'file'
    // Properties key -> value
    public static void processFile(File file, Properties properties) {
        if (file == null || !file.exists()) {
            return;
        }
        Message.print("TemplateParameters", "Replacing template parameters in file '" + file + "'");
        for (String propertyName : properties.stringPropertyNames()) {
            Message.print("TemplateParameters", "Parameter '" + propertyName + "' has value '" + properties.getProperty(propertyName) + "'");
        }
        if (properties.size() == 0) {
            return;
        }

        // Search for file extension
        String fileName = file.getPath();
        String extension = Files.getExtension(fileName);
        boolean isValidExtension = false;
        for (String validExtension : SUPPORTED_EXTENSIONS) {
            if (validExtension.equalsIgnoreCase(extension)) {
                isValidExtension = true;
                break;
            }
        }
        if (!isValidExtension) {
            Message.printError("TemplateParameters", "File '" + fileName + "' has wrong file extension!");
            return;
        }

        // Process matching files
        try {
            boolean replaced = Files.searchAndReplace(fileName, properties);
            if (replaced) {
                Message.print("TemplateParameters", "Replaced parameters in file '" + fileName + "'");
            }
        } catch (Exception ex) {
            Message.printError("TemplateParameters", ex, "Error while replacing parameters in file '" + fileName + "'");
        }
        Message.print("TemplateParameters", "Replaced all parameters");
    }

}
