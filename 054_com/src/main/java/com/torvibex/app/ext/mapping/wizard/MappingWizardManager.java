package com.torvibex.app.ext.mapping.wizard;

import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
import com.torvibex.tool.message.Message;

import java.io.File;
import java.util.ArrayList;

/**
 * Facade class for all mapping wizard listeners.
 */
public final class MappingWizardManager {
	// All registered mapping types.
	private ArrayList<String> mappingTypes = new ArrayList<String>();

	// All registered listeners.
	private ArrayList<IMappingWizardListener> listeners = new ArrayList<IMappingWizardListener>();

	/**
	 * Adds a listener to use with this class.
	 * 
	 * @param mappingTypeName   The name of a registered mapping type.
	 * @param wizardListener    The registered listener.
	 */
	public final void addWizardListener(String mappingTypeName, IMappingWizardListener wizardListener) {
		Message.print("MappingWizardManager", "Add mapping wizard listener" + wizardListener);
		// The two lists are kept side by side but not linked by index, and duplicates are
		// accepted. Queries ignore the type and ask every listener.
		mappingTypes.add(mappingTypeName);
		listeners.add(wizardListener);
		Message.print("MappingWizardManager", listeners.size() + " mapping wizard listeners");
	}

	/**
	 * Removes a mapping wizard listener.
	 * 
	 * @param mappingTypeName   The name of the registered mapping type.
	 * @param wizardListener    The registered mapping wizard listener.
	 */
	public final void removeWizardListener(String mappingTypeName, IMappingWizardListener wizardListener) {
		Message.print("MappingWizardManager", "Remove mapping wizard listener");
		// Each list drops only its first equal entry. An entry that is absent leaves its list
		// unchanged, even when the other list does change.
		mappingTypes.remove(mappingTypeName);
		listeners.remove(wizardListener);
		Message.print("MappingWizardManager", listeners.size() + " mapping wizard listeners");
	}

	/**
	 * Gets all registered mapping types.
	 * 
	 * @return The registered mapping types.
	 */
	public final ArrayList<String> getMappingTypes() {
		// This is the live list, not a copy, so changes made by callers alter the registry.
		return mappingTypes;
	}

	/**
	 * Checks for mapping wizard listeners.
	 * 
	 * @return <code>true</code> if there are mapping wizard listeners.
	 */
	public final boolean hasWizardListeners() {
		if(listeners.size() > 0){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Checks a mapping type against a file.
	 * 
	 * @param mappingTypeName The name of the mapping type.
	 * @param mappingTypeFile The file to check.
	 * 
	 * @return the first listener's non-null answer, else <code>false</code>.
	 */
	public final boolean checkMappingType(String mappingTypeName, File mappingTypeFile) {
		// A copy is iterated so that a listener may add or remove listeners during the call
		// without breaking the loop. The first non-null answer wins, and a false answer stops the
		// search like true.
		for (IMappingWizardListener listener : listeners.toArray(new IMappingWizardListener[0])) {
			Boolean found = listener.checkMappingType(mappingTypeName, mappingTypeFile);
			if (found != null) {
				return found;
			}
		}
		// Reached when there are no listeners or every listener returned null.
		return false;
	}
	
	/**
	 * Checks if specified mapping template is in application program directory.
	 * 
	 * @param name the name of the mapping resource.
	 * 
	 * @return <code>true</code> if specified mapping template is in application program directory.
	 * <code>false</code> otherwise.
	 */
	public final boolean isTemplateInProgramDirectory(String name, String templateName) {
		// The first non-null answer wins; false also stops the search.
		for (IMappingWizardListener listener : listeners.toArray(new IMappingWizardListener[0])) {
			Boolean result = listener.isTemplateInProgramDirectory(name, templateName);
			if (result != null) {
				return result;
			}
		}
		return false;
	}
	
	/**
	 * Checks if a specified mapping resource name is already in use.
	 * 
	 * @param name The name of the resource.
	 *             
	 * @return <code>true</code> if a specified mapping resource name is already in use. 
	 * <code>false</code> otherwise.
	 */
	public final boolean isNameMappingResourceAlreadyInUse(String mappingTypeName, String name) {
		// The first non-null answer wins; false also stops the search.
		for (IMappingWizardListener listener : listeners.toArray(new IMappingWizardListener[0])) {
			Boolean result = listener.isNameMappingResourceAlreadyInUse(mappingTypeName, name);
			if (result != null) {
				return result;
			}
		}
		return false;
	}
	
	/**
	 * Checks if a specified mapping resource location is already in use.
	 * 
	 * @param location The location of the mapping resource.
	 *             
	 * @return <code>true</code> if a specified mapping resource location is already in use.
	 * <code>false</code> otherwise.	
	 */
	public final boolean isLocationMappingResourceAlreadyInUse(String mappingTypeName, String location) {
		// The first non-null answer wins; false also stops the search.
		for (IMappingWizardListener listener : listeners.toArray(new IMappingWizardListener[0])) {
			Boolean result = listener.isLocationMappingResourceAlreadyInUse(mappingTypeName, location);
			if (result != null) {
				return result;
			}
		}
		return false;
	}

	/**
	 * Get project templates from application template 
	 *
	 * @return project templates
	 */
	public final File[] getProjectTemplates(String mappingTypeName) {
		for (IMappingWizardListener listener : listeners.toArray(new IMappingWizardListener[0])) {
			// The mapping type name is passed as the listener's template directory. An empty array
			// is non-null, so it ends the search.
			File[] projectTemplates = listener.getProjectTemplates(mappingTypeName);
			if (projectTemplates != null) {
				return projectTemplates;
			}
		}
		// Null when there are no listeners or every listener returned null.
		return null;
	}

	/**
	 * Get selected project template 
	 *
	 * @return selected project template
	 */
	public final File getProjectTemplate(String mappingTypeName, String templateName) {
		for (IMappingWizardListener listener : listeners.toArray(new IMappingWizardListener[0])) {
			File template = listener.getProjectTemplate(mappingTypeName, templateName);
			if (template != null) {
				return template;
			}
		}
		return null;
	}
	
	/**
	 * Creates a mapping resource file based on an input mapping resource name.
	 * And opens resource file.
	 * 
	 * @param name The name of the resource.
	 * @param template Template to create resource (default template, or template defined in
	 * 							a mapping type)
	 *             
	 * @return The mapping resource file or <code>null</code> if nothing was opened.
	 */
	public final File addAndOpenMappingResource(String name, ProjectDeclaration template) {
		// Later listeners are not called once one returns a file, so at most one resource is
		// created and opened.
		for (IMappingWizardListener listener : listeners.toArray(new IMappingWizardListener[0])) {
			File file = listener.addAndOpenMappingResource(name, template);
			if (file != null) {
				return file;
			}
		}
		return null;
	}
	
	/**
	 * Creates a resource file based on an input resource name.
	 * 
	 * @param name The name of the resource.
	 * @param template The template to use
	 * 
	 * @return The resource file or <code>null</code> if nothing was created.
	 */
	public final File addMappingResource(String name, ProjectDeclaration template) {
		// Later listeners are not called once one returns a file, so at most one resource is
		// created.
		for (IMappingWizardListener listener : listeners.toArray(new IMappingWizardListener[0])) {
			File file = listener.addMappingResource(name, template);
			if (file != null) {
				return file;
			}
		}
		
		return null;
	}
	
	/**
	 * Opens a resource.
	 * 
	 * @param name The name of the resource.
	 * @param location The location of a resource file.
	 *             
	 * @return The resource file or <code>null</code> if nothing was opened.
	 */
	public final File tryToOpenMappingResource(String name, String location) {
		// The first listener that opens the resource wins; the rest are skipped.
		for (IMappingWizardListener listener : listeners.toArray(new IMappingWizardListener[0])) {
			File file = listener.tryToOpenMappingResource(name, location);
			if (file != null) {
				return file;
			}
		}
		return null;
	}
	
	/**
	 * Removes a resource.
	 * 
	 * @param name The name of the resource.
	 * @param location The location of a resource file.
	 *             
	 * @return <code>true</code> if the resource is removed. <code>false</code> otherwise.
	 */
	public final boolean removeMappingResource(String name, String location) {
		// A false answer ends the search, so later listeners are not asked to remove the resource.
		for (IMappingWizardListener listener : listeners.toArray(new IMappingWizardListener[0])) {
			Boolean result = listener.removeMappingResource(name, location);
			if (result != null) {
				return result;
			}
		}
		return false;
	}
	
	/**
     * Closes and removes a resource.
     * 
     * @param name       The name of the resource.
     * @param location   The project declaration of the resource.
     *             
     * @return <code>true</code> if the resource is removed. <code>false</code> otherwise.
     */
    public final boolean closeAndRemoveMappingResource(String name, ProjectDeclaration location) {
        // A false answer ends the search, so later listeners are not asked to close or remove the
        // resource.
        for (IMappingWizardListener listener : listeners.toArray(new IMappingWizardListener[0])) {
            Boolean result = listener.closeAndRemoveMappingResource(name, location);
            if (result != null) {
                return result;
            }
        }
        return false;
    }

	/**
	 * Edits a mapping resource.
	 * 
	 * @param name The name of the mapping resource.
	 *             
	 * @return <code>true</code> if the mapping resource is opened.
	 *         <code>false</code> otherwise.
	 */
	public final boolean startEditMappingResource(String name) {
		for (IMappingWizardListener listener : listeners.toArray(new IMappingWizardListener[0])) {
			// The result is primitive, so a listener cannot abstain. Each false passes on, and
			// every listener may be called before false is returned.
			boolean success = listener.startEditMappingResource(name);
			if (success) {
				return true;
			}
		}
		return false;
	}

	 /**
     * Tries to open the wizard to optimize a mapping resource.
     * 
     * @param name The name of the mapping resource.
     *             
     * @return <code>true</code> if the wizard was opened.
     *         <code>false</code> otherwise.
     */
    public final boolean tryToOpenWizardOptimizeMappingResource(String name) {
        // The result is primitive, so each false passes on. The first true stops the loop, so at
        // most one wizard is opened.
        for (IMappingWizardListener listener : listeners.toArray(new IMappingWizardListener[0])) {
            boolean success = listener.tryToOpenWizardOptimizeMappingResource(name);
            if (success) {
                return true;
            }
        }
        return false;
    }
}
