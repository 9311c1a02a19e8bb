package com.torvibex.app.ext.catalog.tabs;

import com.torvibex.app.ext.catalog.CatalogExtension;
import com.torvibex.app.ext.catalog.CatalogExtern;
import com.torvibex.app.ext.catalog.mapping.model.MappingResource;
import com.torvibex.app.ext.mapping.util.CreateGeoreferenceFile;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.project.ProjectChecks;
import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
import com.torvibex.orbitx.uif.util.progress.ToolProgressBar;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.io.File;
import java.util.ArrayList;

/**
 * Class to implement all mapping resource actions of the mapping tab.
 *
 */
public final class MappingActions {
    /**
     * Tab managed
     */
    private MappingTab tab;


    /**
     * Constructor, to save mapping tab instance.
     *
     * @param tab tab with mapping resource
     */
    public MappingActions(MappingTab tab) {
	this.tab = tab;
    }


    /**
     * Get the catalog extension.
     *
     * @return catalog extension
     */
    private CatalogExtension getCatalogExtension() {
	return this.tab.getControlCenter().getExtension();
    }


    /**
     * Get the catalog extern from the control center.
     *
     * @return catalog extern
     */
    private CatalogExtern getCatalogExtern2() {
	return this.tab.getControlCenter().getCatalogExtern();
    }


    /**
     * Make an action to close the current selected mapping resource.
     */
    protected final void closeMappingResource() {
	MappingResource resource = this.tab.getSelectedMappingResource();
	if (resource == null) {
	    return;
	}
	// The resource is marked closed before the close call and whatever that call does.
	resource.setResourceOpenInOrbit(false);

	this.getCatalogExtern2().closeMappingProject(resource.getCatalogType());
    }


    /**
     * Make consolidation task for selected mapping resource
     */
    protected final void consolidateMappingResource() {
	MappingResource resource = this.tab.getSelectedMappingResource();
	if (resource == null) {
	    return;
	}

	// The selected resource's declaration is handed to the consolidation sidebar.
	this.getCatalogExtern2().getConsolidationExtension().sidebarToFront(resource.getProjectDeclaration());

    }


    /**
     * Navigate to georeference point cloud sidebar for current
     * selected MappingResource.
     */
    protected final void navigateToGeoreferencePointCloudSidebarMappingResource() {

	try {
	    MappingResource r = this.tab.getSelectedMappingResource();
	    if (r == null) {
		return;
	    }

	    // The sidebar action runs before listeners are told about the project file. Any exception
	    // from either step is logged, not rethrown.
	    this.getCatalogExtension().getApplication().doAction("navigateToGeoreferencePointCloudSidebar", new Object[0]);

	    File f = new File(r.getProjectFile());
	    CreateGeoreferenceFile.fireGeoreferenceMappingListeners(f);

	} catch (Exception e) {
	    Message.printError("MappingActions", e, "Error while navigate to " + "Georeference Point Cloud sidebar.");
	}
    }


    /**
     * Navigate to strip attributes sidebar for current
     * selected MappingResource.
     */
    protected final void retainOrbitAttributesMappingResource() {
	try {
	    MappingResource r = this.tab.getSelectedMappingResource();
	    if (r == null) {
		return;
	    }

	    String path = r.getProjectFile();
	    // The project file path is passed as the only action argument.
	    this.getCatalogExtension().getApplication().doAction("retainOrbitAttributes", new Object[] { path });
	} catch (Exception e) {
	    Message.printError("MappingActions", e, "Error while navigate to Strip Attributes sidebar.");
	}
    }


    /**
     * Method to change the archive state for the selected mapping
     * resources in list.
     */
    protected final void archiveList() {

	// The archive state applied to every selected resource is the inverse of the archive checkbox,
	// not each resource's own state. With the checkbox unticked, all selected resources get
	// archived, including any that already were.
	boolean isArchive = this.tab.isSelectedCheckBoxListArchive();
	Message.print("MappingActions", "Selected checkbox list archive : " + isArchive);

	// Set new state
	isArchive = !isArchive;

	ArrayList<ProjectDeclaration> changedResources = new ArrayList<>();

	// Get all mapping resources selected in table
	ArrayList<MappingResource> allMappingResources = this.tab.getSelectedMappingResources();
	// A null or empty selection skips the loop, leaves the list empty, and so causes no refresh.
	if (allMappingResources != null && allMappingResources.size() != 0) {
	    for (int i = 0; i < allMappingResources.size(); i++) {
		MappingResource resource = allMappingResources.get(i);
		Message.print("MappingActions", "Name '" + resource.getDeclarationName() + "'");

		ProjectDeclaration declaration = resource.getProjectDeclaration();
		changedResources.add(declaration);

		this.getCatalogExtension().updateArchiveMappingResource(resource.getCatalogType(), declaration, isArchive);
	    }
	}

	// At the end, refresh tables when the mapping resources have been archived
	if (changedResources.size() > 0) {
	    // All changed declarations are refreshed in one call after the loop, not once per
	    // resource.
	    this.tab.refreshTablesFromListenersAfterArchivering(changedResources.toArray(new ProjectDeclaration[0]));
	}
    }


    /**
     * Make action to add a mapping resource to delivery.
     */
    protected final void addToDelivery() {
	// The table is repainted on every path, including an empty selection.
	ArrayList<MappingResource> allMappingResources = this.tab.getSelectedMappingResources();
	if (allMappingResources == null || allMappingResources.size() <= 0) {
	    this.tab.repaintTable();
	    return;
	}

	ArrayList<ProjectDeclaration> declarationResources = new ArrayList<>();
	for (int i = 0; i < allMappingResources.size(); i++) {
	    MappingResource entry = allMappingResources.get(i);
	    // Unavailable resources and ones already in the delivery are skipped, so the same
	    // declaration is never added twice by this action.
	    if (!entry.isAvailable()) {
		continue;
	    }

	    String name = entry.getDeclarationName();
	    if (!this.getCatalogExtern2().isDeliveryMappingResource(name)) {
		Message.print("MappingActions", "Add Mapping Resource to delivery (name = " + name + ")");
		declarationResources.add(entry.getProjectDeclaration());
	    }
	}

	if (declarationResources.size() > 0) {
	    // Declarations are added in one batch, and only when at least one qualifies.
	    this.getCatalogExtern2().addDeliveryMappingResources(declarationResources.toArray(new ProjectDeclaration[0]));
	}
	this.tab.repaintTable();
    }


    /**
     * Make action to remove a mapping resource from delivery.
     */
    protected final void removeToDelivery() {
	ArrayList<MappingResource> allMappingResources = this.tab.getSelectedMappingResources();
	if (allMappingResources == null || allMappingResources.size() <= 0) {
	    this.tab.repaintTable();
	    return;
	}

	ArrayList<ProjectDeclaration> declarationResources = new ArrayList<>();
	// Unlike adding, removal does not check availability; any selected resource found in the
	// delivery is removed.
	for (int i = 0; i < allMappingResources.size(); i++) {
	    MappingResource entry = allMappingResources.get(i);
	    String name = entry.getDeclarationName();
	    if (this.getCatalogExtern2().isDeliveryMappingResource(name)) {
		Message.print("MappingActions", "Remove Mapping Resource from delivery (name = " + name + ")");
		declarationResources.add(entry.getProjectDeclaration());
	    }
	}

	if (declarationResources.size() > 0) {
	    this.getCatalogExtern2().removeDeliveryMappingResources(declarationResources.toArray(new ProjectDeclaration[0]));
	}
	this.tab.repaintTable();
    }


    /**
     * Make action to remove the selected mapping resources that share the
     * catalog type of the first one.
     */
    protected final void removeMappingResources() {
	// Only selected resources whose catalog type matches the first selected one are removed; the
	// rest are ignored. With types A, B, A selected, the two A resources are removed and B stays.
	try {
	    ArrayList<MappingResource> allMappingResources = this.tab.getSelectedMappingResources();
	    if (allMappingResources == null || allMappingResources.size() == 0) {
		return;
	    }

	    MappingResource mr = allMappingResources.get(0);
	    String type = mr.getCatalogType();

	    ArrayList<ProjectDeclaration> declarationResources = new ArrayList<>();
	    for (int i = 0; i < allMappingResources.size(); i++) {
		mr = allMappingResources.get(i);
		if (mr.getCatalogType().equals(type)) {
		    declarationResources.add(mr.getProjectDeclaration());
		}
	    }

	    if (declarationResources.size() > 0) {
		// One removal call covers every matching declaration, keyed by the first resource's type.
		this.getCatalogExtern2().removeMappingResources(type, declarationResources.toArray(new ProjectDeclaration[0]));
	    }
	} catch (Exception e) {
	    Message.printError("MappingActions", e, "Error while remove selected Mapping Resources");
	}
    }


    /**
     * Method to make action to open a mapping resource. It shows a
     * warning dialog if the mapping resource cannot be opened.
     *
     * @param resource mapping resource managed
     * @param checkOpen flag passed to the catalog extern when opening the project
     * @return true if the mapping resource has been opened, false otherwise
     */
    private boolean tryOpenMappingResource(MappingResource resource, boolean checkOpen) {
	try {
	    String type = resource.getCatalogType();
	    // When another resource of this type cannot be opened, false is returned with no warning
	    // dialog; the dialog below is shown only when the open call itself fails.
	    if (!this.getCatalogExtern2().canOpenAnotherMappingResource(type)) {
		return false;
	    }

	    ProjectDeclaration declaration = resource.getProjectDeclaration();
	    boolean opened = this.getCatalogExtern2().openMappingProject(type, declaration, checkOpen);
	    if (!opened) {
		String title = Settings.getLanguage("catalog.tab.open.run.dialog.title", "Open Mapping Resource");
		String message = Settings.getLanguage("catalog.tab.open.run.dialog.message",
			"Mapping Resource cannot be opened!");
		MessageDialog.showWarningDialog(null, message, title);

		// If cannot be opened, return false
		return false;
	    }

	    // If opened, mark resource as open for table
	    resource.setResourceOpenInOrbit(true);

	    // If opened, make trajectory visible
	    this.tab.getControlCenter().getPreferencesPanel().selectCheckBoxShowTrajectory(true);
	    this.getCatalogExtern2().visibleTrajectory(type, null);

	    return true;
	} catch (Exception e) {
	    Message.printError("MappingActions", e, "Error while open Mapping Resource");
	    return false;
	}
    }


    /**
     * Make action to open the selected mapping resource.
     */
    protected final void openMappingResource() {
	MappingResource resource = this.tab.getSelectedMappingResource();
	if (resource == null) {
	    return;
	}

	// Opening from the open action passes true as checkOpen, while edit, generate, optimize and
	// template opens pass false.
	boolean st = this.tryOpenMappingResource(resource, true);
	Message.print("MappingActions", "Mapping Resource opened? " + st);
    }


    /**
     * Make action to replace the selected mapping resource with a new project
     * file. If it returns a not null string, it is an error message
     *
     * @param newResource new Mapping Resource project
     * @return error message or null if correct
     */
    protected final String replaceMappingResource(String newResource) {
	// The extension check ignores case, so ".OMR" is accepted; a null path is rejected before any
	// lookup.
	if (newResource == null || !newResource.toLowerCase().endsWith(".omr")) {
	    Message.printError("MappingActions", "Wrong project file --> " + newResource);
	    return "Wrong project file.";
	}

	MappingResource resource = this.tab.getSelectedMappingResource();
	if (resource == null) {
	    return "No Mapping Resource found.";
	}

	// A null result means the replacement succeeded; any other value is the error text handed back
	// to the caller.
	String errorMessage = this.getCatalogExtern2().replaceMappingResource(resource.getCatalogType(), resource.getProjectDeclaration(),
		newResource);
	Message.print("MappingActions", "Mapping Resource replaced? " + (errorMessage == null));

	return errorMessage;
    }


    /**
     * Check if the import process wizard can be opened for a mapping resource.
     *
     * @param resource mapping resource
     * @return true if can open, false otherwise
     */
    protected final boolean canOpenImportProcessWizard(MappingResource resource) {
	// Checks run cheapest first; the wizard check is reached only for an available resource that
	// is already open.
	if (resource == null) {
	    return false;
	}

	if (!resource.isAvailable()) {
	    return false;
	}

	boolean opened = this.getCatalogExtern2().isMappingOpen(resource.getCatalogType(), resource.getProjectFile());
	if (!opened) {
	    return false;
	}
	return this.getCatalogExtern2().canOpenImportProcessWizard(resource.getCatalogType());
    }


    /**
     * Make action to edit the selected mapping resource. It is opened
     * before if necessary.
     */
    protected final void editMappingResource() {
	MappingResource resource = this.tab.getSelectedMappingResource();
	if (resource == null) {
	    return;
	}

	// Load it if necessary
	boolean opened = this.getCatalogExtern2().isMappingOpen(resource.getCatalogType(), resource.getProjectFile());
	if (!opened) {
	    opened = this.tryOpenMappingResource(resource, false);
	}
	if (opened) {
	    this.getCatalogExtern2().editMappingResource(resource.getCatalogType());
	}
    }


    /**
     * Make action to generate data for a mapping project. It is opened before
     * if necessary.
     */
    protected final void generateDataMappingResource() {
	MappingResource resource = this.tab.getSelectedMappingResource();
	if (resource == null) {
	    return;
	}

	// Load it if necessary
	boolean opened = this.getCatalogExtern2().isMappingOpen(resource.getCatalogType(), resource.getProjectFile());
	if (!opened) {
	    opened = this.tryOpenMappingResource(resource, false);
	}
	if (opened) {
	    this.getCatalogExtern2().generateDataMappingResource(resource.getCatalogType());
	}
    }


    /**
     * Make action to optimize a mapping resource. Mapping project
     * is opened.
     */
    protected final void optimizeImageryMappingResource() {
	MappingResource resource = this.tab.getSelectedMappingResource();
	if (resource == null) {
	    return;
	}

	// Load it if necessary
	boolean opened = this.getCatalogExtern2().isMappingOpen(resource.getCatalogType(), resource.getProjectFile());
	if (!opened) {
	    opened = this.tryOpenMappingResource(resource, false);
	}
	if (opened) {
	    this.getCatalogExtern2().optimizeImageryMappingResource(resource.getCatalogType());
	}
    }


    /**
     * Make action to create a template from a mapping resource. Mapping project
     * is opened.
     */
    protected final void createTemplateMappingResource() {
	MappingResource resource = this.tab.getSelectedMappingResource();
	if (resource == null) {
	    return;
	}

	// Load it if necessary
	boolean opened = this.getCatalogExtern2().isMappingOpen(resource.getCatalogType(), resource.getProjectFile());
	if (!opened) {
	    opened = this.tryOpenMappingResource(resource, false);
	}
	if (opened) {
	    this.getCatalogExtern2().createTemplate(resource.getCatalogType());
	}
    }


    /**
     * Make action to use import process to mapping resource. Only done when
     * the mapping project is already open.
     */
    protected final void importProcessMappingResource() {
	MappingResource resource = this.tab.getSelectedMappingResource();
	if (resource == null) {
	    return;
	}

	// Import never opens the project; a closed project makes this a no-op.
	boolean opened = this.getCatalogExtern2().isMappingOpen(resource.getCatalogType(), resource.getProjectFile());
	if (opened) {
	    this.getCatalogExtern2().importProcessMappingResource(resource.getCatalogType());
	}
    }


    /**
     * Method to update the changed mapping resources.
     *
     * @param changedResources changed mapping resources
     */
    private void updateMappingResources(MappingResource[] changedResources) {
	// An empty array returns before any update, so no table refresh happens. The array itself must
	// not be null.
	if (changedResources.length == 0) {
	    return;
	}

	// For each changed resource, update content in Catalog
	Message.print("MappingActions", "Changing Mapping Resources : " + changedResources.length);
	for (int i = 0; i < changedResources.length; i++) {
	    MappingResource resource = changedResources[i];
	    this.getCatalogExtension().updateContentMappingResource(resource.getCatalogType(), resource.getProjectDeclaration());
	}

	// Refresh tables in Catalog Tab
	this.tab.refreshMappingResourcesTableFromListeners(changedResources);
    }


    /**
     * Change properties of the mapping resource with the same project file as
     * the new declaration.
     *
     * @param newDeclaration new project declaration for mapping resource
     */
    protected final void changeMappingResource(ProjectDeclaration newDeclaration) {
	// The new declaration must not be null; its name is read before anything else.
	Message.print("MappingActions", "Changing Mapping Resource : " + newDeclaration.getName());

	// Create list with changes mapping resources
	ArrayList<MappingResource> changesResources = new ArrayList<>();
	ArrayList<MappingResource> mappingResources = this.tab.getAllMappingResources();
	// The loop stops at the first resource with the same project file, so at most one resource is
	// updated even if several share it.
	for (int i = 0; i < mappingResources.size(); i++) {
	    MappingResource resource = mappingResources.get(i);
	    if (resource.sameProjectFile(newDeclaration.getProjectFile())) {
		changesResources.add(resource);
		break;
	    }
	}

	this.updateMappingResources(changesResources.toArray(new MappingResource[0]));
    }


    /**
     * Make action to review data volume of selected mapping resources.
     *
     * @param progress progress bar with monitor to show work progress
     */
    protected final void reviewDataVolumeMapping(ToolProgressBar progress) {
	ArrayList<MappingResource> allMappingResources = this.tab.getSelectedMappingResources();
	if (allMappingResources == null || allMappingResources.size() == 0) {
	    return;
	}

	ArrayList<MappingResource> changedResources = new ArrayList<>();
	for (int i = 0; i < allMappingResources.size(); i++) {
	    MappingResource resource = allMappingResources.get(i);
	    // Resources without a loaded mapping project are logged and skipped; only the rest are
	    // saved and refreshed.
	    Project prj = this.getCatalogExtern2().getMappingProject(resource.getCatalogType(), resource.getProjectFile());
	    if (prj == null) {
		Message.printError("MappingActions", "Mapping Resource can't be used : " + resource.getDeclarationName());
		continue;
	    }
	    // The progress bar is dereferenced only for resources whose project was found.
	    ProjectChecks.saveInfoConfiguration(prj, progress.getMonitor());
	    changedResources.add(resource);
	}

	// Upload resources are refreshed afterwards even when no resource changed.
	this.updateMappingResources(changedResources.toArray(new MappingResource[0]));

	// Refresh upload resources
	this.getCatalogExtension().doRefreshUploadResources();
    }


    /**
     * Make action to review image availability of selected mapping resources.
     *
     * @param progress progress bar with monitor to show work progress
     */
    protected final void reviewImageAvailabilityMapping(ToolProgressBar progress) {
	ArrayList<MappingResource> allMappingResources = this.tab.getSelectedMappingResources();
	if (allMappingResources == null || allMappingResources.size() == 0) {
	    return;
	}

	ArrayList<MappingResource> changedResources = new ArrayList<>();
	for (int i = 0; i < allMappingResources.size(); i++) {
	    MappingResource resource = allMappingResources.get(i);
	    // Resources without a loaded mapping project are logged and skipped, as in the data volume
	    // review.
	    Project prj = this.getCatalogExtern2().getMappingProject(resource.getCatalogType(), resource.getProjectFile());
	    if (prj == null) {
		Message.printError("MappingActions", "Mapping Resource can't be used : " + resource.getDeclarationName());
		continue;
	    }
	    ProjectChecks.saveImageConfiguration(prj, progress.getMonitor());
	    changedResources.add(resource);
	}

	this.updateMappingResources(changedResources.toArray(new MappingResource[0]));

	// Refresh upload resources
	this.getCatalogExtension().doRefreshUploadResources();
    }

}
