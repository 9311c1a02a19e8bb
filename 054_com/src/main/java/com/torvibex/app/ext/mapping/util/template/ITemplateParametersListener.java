package com.torvibex.app.ext.mapping.util.template;

import com.torvibex.tool.layout.ItemHolder;

import java.io.File;
import java.util.ArrayList;

/**
 * The owner of a {@link TemplateParametersComponent} (a wizard step): it tells the component the
 * chosen project template and where its files are, and is told when a parameter changed.
 */
public interface ITemplateParametersListener {

    /**
     * Get the holder of the chosen template.
     * @return the template holder (its title is the template name), null when none is chosen
     */
    ItemHolder getTemplateHolder();

    /**
     * Get the directory of a project template.
     * @param templateName the template name
     * @return the template directory, null when it is not on disk
     */
    File getProjectTemplate(String templateName);

    /**
     * Get the project properties file of a project directory.
     * @param directory the project (or template) directory
     * @return the properties file, null when there is none
     */
    File getProjectPropertiesFile(File directory);

    /**
     * Get the image type directories of a project directory.
     * @param directory the project (or template) directory
     * @return the image type directories, empty when there are none
     */
    ArrayList<File> getImageTypeDirectories(File directory);

    /**
     * A template parameter was chosen or typed.
     */
    void changedTemplateParameter();
}
