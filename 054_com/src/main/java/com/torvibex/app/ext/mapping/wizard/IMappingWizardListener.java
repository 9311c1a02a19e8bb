package com.torvibex.app.ext.mapping.wizard;

import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;

import java.io.File;

/**
 * Every registered listener is asked in registration order, whatever mapping type it was added
 * with. For Boolean and object results, null means no answer and passes to the next listener. The
 * two primitive boolean methods cannot abstain, so false passes on and only true ends the search.
 */
public interface IMappingWizardListener {
	
	/**
	 * Returning null lets the manager ask the next listener. Returning false ends the search just
	 * as true does.
	 */
	Boolean checkMappingType(String name, File mappingResourceFile);
	
	/**
	 * Checks if specified mapping template is in application program directory.
	 * 
	 * @param name the name of the mapping resource.
	 * 
	 * @return <code>true</code> if specified mapping template is in application program directory.	
	 */
	Boolean isTemplateInProgramDirectory(String name, String templateName);
	
	/**
	 * Checks if a specified mapping resource name is already in use.
	 * 
	 * @param name The name of the resource.
	 *             
	 * @return <code>true</code> if a specified mapping resource name is already in use.	
	 */
	Boolean isNameMappingResourceAlreadyInUse(String mappingTypeName, String name);
	
	/**
	 * Checks if a specified mapping resource location is already in use.
	 * 
	 * @param location The location of the resource.
	 *             
	 * @return <code>true</code> if a specified mapping resource location is already in use.	
	 */
	Boolean isLocationMappingResourceAlreadyInUse(String mappingTypeName, String location);

	/**
	 * Gets the project templates.
	 * 
	 * @param templateDirectory     The directory of the application template
	 * 
	 * @return  array of template files
	 */
	File[] getProjectTemplates(String templateDirectory);

	/**
	 * Gets a project template.
	 * 
	 * @param templateDirectory The directory of the application template.
	 * @param templateName      The name of the template.
	 *
	 * @return The template file or <code>null</code> if none was found.
	 */		
	File getProjectTemplate(String templateDirectory, String templateName);
	
	/**
	 * Creates a mapping resource file based on an input mapping resource name.
	 * And opens mapping resource.
	 * 
	 * @param name    The name of the resource file.
	 * 
	 * @param template The template to use
	 *             
	 * @return The mapping resource file or <code>null</code> if nothing was created.
	 */
	File addAndOpenMappingResource(String name, ProjectDeclaration template);
	
	/**
	 * Creates the resource without opening it. Returning null lets the manager try the next
	 * listener.
	 */
	File addMappingResource(String name, ProjectDeclaration template);

	/**
	 * Opens a mapping resource.
	 * 
	 * @param name          The name of the resource.
	 * @param location      The location of the resource.
	 * 
	 * @return The mapping resource file or <code>null</code> if nothing was opened.
	 */
	File tryToOpenMappingResource(String name, String location);

	/**
	 * Removes a mapping resource.
	 * 
	 * @param name The name of the resource.
	 * @param location The location of mapping resource.
	 * 
	 * @return <code>true</code> if the mapping resource is removed.
	 */
	Boolean removeMappingResource(String name, String location);


    /**
     * Closes and removes a mapping resource.
     * 
     * @param name          The name of the mapping resource.
     * @param location      The project declaration of the mapping resource.
     *             
     * @return <code>true</code> if the mapping resource is removed.
     */
    Boolean closeAndRemoveMappingResource(String name, ProjectDeclaration location);

	/**
	 * Edits a mapping resource.
	 * 
	 * @param name The name of the resource.
	 *             
	 * @return <code>true</code> if the mapping resource is opened.
	 */
	boolean startEditMappingResource(String name);

	/**
	 * Tries to open the wizard to optimize a mapping resource.
	 * 
	 * @param name The name of the mapping resource.
	 * 
	 * @return <code>true</code> if the wizard was opened.
	 */
	boolean tryToOpenWizardOptimizeMappingResource(String name);
}
