/*
 * Holds the string identifiers of the oblique wizards; the import-project wizard passes
 * WIZARD_NAME_IMPORT_PROJECT when it creates its SetupWizard.
 */
package com.torvibex.app.ext.oblique.project.wizard;

/**
 * File contains names (unique strings) for the wizards.
 * 
 */
public final class ObliqueWizardNames {
    
    /**
     * All seven values are distinct, so each name identifies one wizard.
     */
    public static final String WIZARD_NAME_ADD_PROJECT = "ObliqueAddProject";
    public static final String WIZARD_NAME_CLOSE_PROJECT = "ObliqueCloseProject";
    public static final String WIZARD_NAME_IMPORT_PROJECT = "ObliqueImportProject";
    public static final String WIZARD_NAME_OPEN_PROJECT = "ObliqueOpenProject";
    public static final String WIZARD_NAME_PROCESS_IMAGERY = "ObliqueProcessImagery";
    public static final String WIZARD_NAME_REMOVE_PROJECT = "ObliqueRemoveProject";
    public static final String WIZARD_NAME_EDIT_PROJECT = "ObliqueEditProject";

}
