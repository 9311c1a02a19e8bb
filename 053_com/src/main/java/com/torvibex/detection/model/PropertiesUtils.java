package com.torvibex.detection.model;

import com.torvibex.detection.DetectionPropertyDefinition;
import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.FeatureDetector;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Parameters files of the detectors: the files of the detector preferences (one a feature type
 * in the user data directory) and the parameters files of the projects. A parameters file is
 * an XML properties file; its values are read back as text.
 */
public final class PropertiesUtils {

    /** Set while a detector's default parameters are being looked up on this thread. */
    private static final ThreadLocal<Boolean> LOOKING_UP = ThreadLocal.withInitial(() -> Boolean.FALSE);


    /** Name of the section of the extension properties that lists the detectors */
    private static final String DETECTORS_SECTION = "detectors";
    /** Name of the section of a detector that lists its editable parameters */
    private static final String EDITABLE_SECTION = "editable";
    /** Name of the child of a detector section that holds its feature type */
    private static final String TYPE_KEY = "type";

    private PropertiesUtils() {
    }

    /**
     * Get a feature type as a name usable in file names: white space becomes '_'. For example
     * "road mark" gives "road_mark".
     *
     * @param featureType feature type
     * @return name
     */
    public static String getName(String featureType) {
        if (featureType == null)
            return null;
        return featureType.trim().replaceAll("\\s+", "_");
    }

    /**
     * Get the directory of the detector preference files, in the user data directory.
     */
    private static File getDetectorsDirectory() {
        File dir = new File(Settings.replaceMetaMappings("<USERDATAPATH>"), "detectors");
        if (!dir.exists())
            dir.mkdirs();
        return dir;
    }

    /**
     * Get the preference file of a detector.
     *
     * @param detectorObject detector
     * @return file (it may not exist yet)
     */
    public static File getDetectorFile(DetectorObject detectorObject) {
        return new File(getDetectorsDirectory(), detectorObject.getFileName());
    }

    /**
     * Get the parameters requested for a feature type: the saved preferences of its detector,
     * or the default values of the detector when no preferences are saved.
     *
     * @param featureType feature type
     * @return parameters, or null when neither is found
     */
    public static TreeMap<String, Object> getRequestParameters(String featureType) {
        if (featureType == null)
            return null;
        File file = new File(getDetectorsDirectory(), DetectorObject.getFileName(featureType));
        if (file.exists())
            return getSavedParameters(file.getPath());
        /* Finding the detector creates the registered detectors, whose parameters may ask for
           theirs in turn: while one lookup runs on this thread, the others find none. */
        if (LOOKING_UP.get())
            return null;
        LOOKING_UP.set(Boolean.TRUE);
        try {
            FeatureDetector detector = DetectorManager.findDetector(featureType);
            if (detector == null || detector.getDetectionPropertyList() == null) {
                Message.printWarning("PropertiesUtils", "No request parameters for '" + featureType + "'");
                return null;
            }
            TreeMap<String, Object> parameters = new TreeMap<String, Object>();
            for (DetectionPropertyDefinition definition : detector.getDetectionPropertyList()) {
                if (definition.getName() != null && definition.getValue() != null)
                    parameters.put(definition.getName(), definition.getValue());
            }
            return parameters;
        } catch (Exception ex) {
            Message.printError("PropertiesUtils", ex, "Error while get request parameters of '" + featureType + "'.");
            return null;
        } finally {
            LOOKING_UP.remove();
        }
    }

    /**
     * Read the parameters of a parameters file. The values are texts.
     *
     * @param fileName parameters file
     * @return parameters (empty when the file cannot be read)
     */
    @SuppressWarnings("unchecked")
    public static <T> TreeMap<String, T> getSavedParameters(String fileName) {
        TreeMap<String, T> parameters = new TreeMap<String, T>();
        if (fileName == null || !new File(fileName).isFile())
            return parameters;
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(fileName)) {
            properties.loadFromXML(in);
        } catch (Exception ex) {
            Message.printError("PropertiesUtils", ex, "Error while read parameters file '" + fileName + "'.");
            return parameters;
        }
        for (String name : properties.stringPropertyNames())
            parameters.put(name, (T) properties.getProperty(name));
        return parameters;
    }

    /**
     * Write a parameters file with the given parameters (a parameter without value is left
     * out), replacing the file.
     *
     * @param fileName   parameters file
     * @param parameters parameters
     */
    public static void createAndWritePropertiesFile(String fileName, Map<String, ?> parameters) {
        Properties properties = new Properties();
        if (parameters != null) {
            for (Map.Entry<String, ?> entry : parameters.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null)
                    properties.setProperty(entry.getKey(), entry.getValue().toString());
            }
        }
        File file = new File(fileName);
        if (file.getParentFile() != null && !file.getParentFile().exists())
            file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            properties.storeToXML(out, "Detector parameters");
        } catch (Exception ex) {
            Message.printError("PropertiesUtils", ex, "Error while write parameters file '" + fileName + "'.");
        }
    }

    /**
     * Store the value of one parameter in a parameters file; the other saved values are kept.
     * A missing file is written with all the given parameters.
     *
     * @param file          parameters file
     * @param parameters    current parameters
     * @param parameterName name of the changed parameter
     */
    public static void changeParameter(File file, Map<String, ?> parameters, String parameterName) {
        if (file == null || parameters == null)
            return;
        if (!file.exists()) {
            createAndWritePropertiesFile(file.getPath(), parameters);
            return;
        }
        TreeMap<String, Object> saved = getSavedParameters(file.getPath());
        Object value = parameters.get(parameterName);
        if (value == null)
            saved.remove(parameterName);
        else
            saved.put(parameterName, value);
        createAndWritePropertiesFile(file.getPath(), saved);
    }

    /**
     * Print the parameters to the log.
     *
     * @param parameters parameters
     */
    public static void printParameters(Map<String, ?> parameters) {
        if (parameters == null) {
            Message.print("PropertiesUtils", "No parameters");
            return;
        }
        Message.print("PropertiesUtils", "Parameters (" + parameters.size() + ") :");
        for (Map.Entry<String, ?> entry : parameters.entrySet())
            Message.print("PropertiesUtils", "- " + entry.getKey() + " = " + entry.getValue());
    }

    /**
     * Get the parameters directory of a project.
     *
     * @param projectDirectory project directory
     * @return directory (it may not exist)
     */
    public static File getParametersDirectory(File projectDirectory) {
        return new File(projectDirectory, "parameters");
    }

    /**
     * Checks if a parameters directory exists.
     *
     * @param parametersDirectory parameters directory
     * @return exists?
     */
    public static boolean hasParametersDirectory(File parametersDirectory) {
        return parametersDirectory != null && parametersDirectory.isDirectory();
    }

    /**
     * Get the parameters file in a parameters directory.
     *
     * @param parametersDirectory parameters directory
     * @return file (it may not exist)
     */
    public static File getParametersFile(File parametersDirectory) {
        return new File(parametersDirectory, "parameters.xml");
    }

    /**
     * Checks if a parameters file exists.
     *
     * @param parametersFile parameters file
     * @return exists?
     */
    public static boolean hasParametersFile(File parametersFile) {
        return parametersFile != null && parametersFile.isFile();
    }

    /**
     * Get the detector sections of the properties of an extension (the children of its
     * "detectors" section).
     *
     * @param properties extension properties
     * @return detector sections, or null when there is no "detectors" section
     */
    public static DataKey[] getDetectorsProperties(DataKey properties) {
        if (properties == null)
            return null;
        DataKey detectors = properties.getChild(DETECTORS_SECTION);
        if (detectors == null)
            return null;
        return detectors.listChildren();
    }

    /**
     * Find the section of a feature type among detector sections: the section named by the
     * feature type, or the one whose "type" child holds it.
     *
     * @param detectorsProperties detector sections
     * @param featureType         feature type
     * @return section, or null
     */
    public static DataKey getDetectorProperties(DataKey[] detectorsProperties, String featureType) {
        if (detectorsProperties == null || featureType == null)
            return null;
        for (DataKey key : detectorsProperties) {
            if (featureType.equals(key.getName()) || featureType.equals(key.getChildValue(TYPE_KEY, null)))
                return key;
        }
        return null;
    }

    /**
     * Get the names of the editable parameters of a detector section (the values of the
     * children of its "editable" section).
     *
     * @param detectorProperties detector section
     * @return parameter names, empty when there are none
     */
    public static ArrayList<String> getEditableParametersList(DataKey detectorProperties) {
        ArrayList<String> names = new ArrayList<String>();
        if (detectorProperties == null)
            return names;
        DataKey editable = detectorProperties.getChild(EDITABLE_SECTION);
        if (editable == null)
            return names;
        for (DataKey key : editable.listChildren()) {
            String name = key.getValue();
            if (name != null && name.trim().length() > 0 && !names.contains(name.trim()))
                names.add(name.trim());
        }
        return names;
    }

    /**
     * Fill the parameters side panel: the panel of the detector (if any) with the button to
     * show all parameters below it, or only the text button when there is no detector panel.
     *
     * @param sidePanel              side panel
     * @param parameterPanel         holder of the detector panel (border layout)
     * @param detectorPanel          panel of the detector, or null
     * @param allParametersButton    small button to show all parameters
     * @param allParametersTextButton button with text to show all parameters
     */
    public static void fillParameters(JPanel sidePanel, JPanel parameterPanel, JPanel detectorPanel,
                                      JButton allParametersButton, JButton allParametersTextButton) {
        sidePanel.removeAll();
        parameterPanel.removeAll();
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        buttonPanel.setOpaque(false);
        if (detectorPanel != null && detectorPanel.getComponentCount() > 0) {
            parameterPanel.add(detectorPanel, BorderLayout.CENTER);
            sidePanel.add(parameterPanel);
            buttonPanel.add(allParametersButton);
        } else {
            buttonPanel.add(allParametersTextButton);
        }
        sidePanel.add(buttonPanel);
        sidePanel.revalidate();
        sidePanel.repaint();
    }
}
