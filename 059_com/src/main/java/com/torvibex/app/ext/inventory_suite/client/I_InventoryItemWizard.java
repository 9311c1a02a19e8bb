/*
 * Defines what registration wizards expose beyond I_Wizard: the measured object, panorama and
 * photo snapshot choices, the chosen theme, a Next Object action, and their geometry and
 * properties steps. Each of these values has a method that clears it.
 */
package com.torvibex.app.ext.inventory_suite.client;

import com.torvibex.app.ext.inventory_suite.stappen.EditPropertiesStep;
import com.torvibex.app.ext.inventory_suite.stappen.GeometryStep;
import com.torvibex.app.ext.panorama.publics.IPanoramaViewer;
import com.torvibex.orbitx.uif.viewer.measure2.model.MeasureObject;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.wizard2.I_Wizard;

/**
 * Interface for generic behavior of all registration-wizards.
 */
public interface I_InventoryItemWizard extends I_Wizard {

	MeasureObject getMeasureObject();

	void clearMeasuredObject();
	
	IPanoramaViewer getAddPanoramaSnapshots();
	
	void clearAddPanoramaSnapshots();

	boolean getAddPhotoSnapshot();
	
	void clearAddPhotoSnapshot();
	
	String getTheme();

	void clearTheme();

	ToolAction getNextObjectAction();

	/**
	 * FastInventoryWizard returns null from this getter and from getEditPropertiesStep.
	 */
	GeometryStep getGeometryStep();

	EditPropertiesStep getEditPropertiesStep();

	void previousStep();

	void completedFalse();
}
