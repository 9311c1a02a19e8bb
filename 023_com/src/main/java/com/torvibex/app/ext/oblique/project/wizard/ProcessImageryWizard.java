/*
 * Builds a SetupWizard whose single step is a ProcessImageryStep set up with the current project's
 * subtype, and starts it on request. Any exception while building is logged and makes the factory
 * return null, including one caused by a missing project or subtype. Callers must check for null
 * before passing the result to initialiseProcessImageryWizard.
 */
package com.torvibex.app.ext.oblique.project.wizard;

import com.torvibex.app.ext.oblique.client.manager.ObliqueViewerManager;
import com.torvibex.app.ext.oblique.project.Project;
import com.torvibex.app.ext.oblique.project.local.wizard.ProcessImageryStep;
import com.torvibex.app.ext.oblique.project.local.wizard.SetupWizard;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.wizard2.I_WizardStep;

import java.util.ArrayList;

public final class ProcessImageryWizard {
	private ProcessImageryWizard() {
	}

	/**
	 * Init the wizard elements
	 * 
	 * @param ctx
	 *            the wizard Context
	 * @param viewerManager
	 *            The viewerManager
	 * @return The initialized wizard, or null if it could not be created
	 */
	public static SetupWizard createProcessImageryWizard(
			SetupWizard.Context ctx, ObliqueViewerManager viewerManager) {
		SetupWizard wiz = null;
		try {
			String username = Settings.getLanguage(
					"oblique.project.process.imagery.username",
					"Process Imagery");
			wiz = new SetupWizard(ctx, "ObliqueProcessImagery", 
					username, null);

			String subType;
			Project project = viewerManager.getProject();
			subType = project.getPropertyProjectSubType();
			// Trimming drops surrounding blanks, so a stored " X " reaches the step as "X".
			subType = subType.trim();
			Message.print("ProcessImageryWizard", "Subtype is '" + subType
					+ "'");

			I_WizardStep[] stepTab;
			ProcessImageryStep imagineryStep = null;
			// The list is turned into an array because setSteps takes an I_WizardStep array.
			ArrayList<I_WizardStep> alStepTab = new ArrayList<I_WizardStep>();
			imagineryStep = new ProcessImageryStep(wiz, viewerManager, subType);
			alStepTab.add(imagineryStep);
			stepTab = alStepTab.toArray(new I_WizardStep[0]);
			wiz.setSteps(stepTab);
		} catch (Exception ex) {
			Message.printError("ProcessImageryWizard", ex,
					"Error while creating the 'process-imagery' wizard");
			wiz = null;
		}
		return wiz;
	}

	public static void initialiseProcessImageryWizard(SetupWizard wiz) {
		// This only starts the wizard, and no cancel or finish state is fired first.
		wiz.start();
	}

}
