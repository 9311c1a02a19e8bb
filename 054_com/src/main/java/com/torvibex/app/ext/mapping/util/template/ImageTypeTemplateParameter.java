package com.torvibex.app.ext.mapping.util.template;

import com.torvibex.app.ext.mapping.model.CameraAttributes;
import com.torvibex.app.ext.publisher.util.TemplateParameters;
import com.torvibex.tool.layout.TableLayout2;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.Insets;
import java.io.File;
import java.util.Properties;

import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The template parameters of one image type (camera) of a project template: the parameters the
 * template's properties list under "template.parameters.&lt;image type&gt;", each with a field for
 * its value. The values are written into the files of the image type directory.
 */
public final class ImageTypeTemplateParameter {

    /** The image type, the name of its directory (e.g. "panorama1"). */
    private final String imageType;
    /** The parameter names, e.g. "{PARAM_CAMERA_HEIGHT}". */
    private final String[] parameterNames;
    /** The value field of each parameter. */
    private final JTextField[] valueFields;
    /** The panel with a title and a row for each parameter. */
    private final JPanel panel;

    /**
     * Creates the parameters of an image type.
     * @param imageType the image type, the name of its directory
     * @param cameraAttributes the camera of the image type, null when unknown
     * @param parameterNames the parameter names, as the template properties give them
     */
    public ImageTypeTemplateParameter(String imageType, CameraAttributes cameraAttributes, String[] parameterNames) {
        this.imageType = imageType;
        this.parameterNames = parameterNames.clone();
        this.valueFields = new JTextField[parameterNames.length];

        /* Title: the image type and, when known, its camera. */
        String title = imageType;
        if ((cameraAttributes != null) && (cameraAttributes.getCameraName() != null)) {
            title = imageType + " (" + cameraAttributes.getCameraName() + ")";
        }

        /* A row for each parameter: its name without braces and its value field. */
        JPanel rows = OrbitComponents.createPanel(new TableLayout2(2, new Insets(0, 0, 4, 0), 5, 2));
        for (int i = 0; i < parameterNames.length; i++) {
            String label = parameterNames[i].replace("{", "").replace("}", "");
            rows.add(OrbitComponents.createLabel(Settings.getLanguage("mapping.templates.label." + label.toLowerCase(), label) + " : "));
            valueFields[i] = OrbitComponents.createTextField(10);
            rows.add(valueFields[i]);
        }
        this.panel = OrbitComponents.createPanel(new VerticalLayout(5, 0f));
        this.panel.add(OrbitComponents.createH4Label(title));
        this.panel.add(rows);
    }

    /**
     * Get the panel of the image type.
     * @return the panel
     */
    public JPanel getPanel() {
        return panel;
    }

    /**
     * Enable or disable the value fields.
     * @param enabled true to enable them
     */
    public void enabledComponents(boolean enabled) {
        for (JTextField field : valueFields) {
            field.setEnabled(enabled);
        }
    }

    /**
     * Check that every parameter of the image type has a value.
     * @return true when no value field is blank
     */
    public boolean checkImageTypeProperties() {
        for (JTextField field : valueFields) {
            if (field.getText().trim().length() == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Put the parameter values of the image type into properties, by parameter name. Blank values
     * are left out.
     * @param properties the properties to fill
     */
    public void getImageTypeProperties(Properties properties) {
        for (int i = 0; i < parameterNames.length; i++) {
            String value = valueFields[i].getText().trim();
            if (value.length() > 0) {
                properties.setProperty(parameterNames[i], value);
            }
        }
    }

    /**
     * Write the parameter values into the files of the image type directory of a project.
     * @param projectDirectory the project directory that holds the image type directory
     */
    public void findAndReplace(File projectDirectory) {
        File imageTypeDirectory = new File(projectDirectory, imageType);
        if (!imageTypeDirectory.isDirectory()) {
            Message.printWarning("ImageTypeTemplateParameter", "No image-type directory '" + imageTypeDirectory.getPath() + "'");
            return;
        }
        Properties properties = new Properties();
        getImageTypeProperties(properties);
        TemplateParameters.processDirectory(imageTypeDirectory, properties);
    }
}
