/*
 * Dialog wizard with two steps, dataset selection followed by raster creation, where the second
 * step is handed the first so it can read its choice. The constructor builds the steps, the step
 * list and the event manager, and only then the dialog panel. show calls start, which enables
 * cancelling and selects the first step, before making the dialog visible. cancel and finish only
 * hide the dialog, so the same instance can be shown again and restarts at the first step.
 */
package com.torvibex.app.ext.clustering.wizard;

import com.torvibex.app.framework.Application;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.cursor.DefaultCursorSetter;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.wizard2.I_Wizard;
import com.torvibex.tool.wizard2.I_WizardStep;
import com.torvibex.tool.wizard2.WizardEventManager;
import com.torvibex.tool.wizard2.WizardStepList;
import com.torvibex.tool.wizard2.WizardStyle;

import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;

public final class CreateRasterWizard implements I_Wizard
{
	private int width = 400;
	private int height = 300;
	
	private Application application;
	private WizardEventManager eventManager;
	private WizardStepList stepList;

	private SelectDataSet selectDataSet;
	private CreateRasterDataSet createRasterDataSet;
	
	private JDialog dialog;

	/**
	 * Create the wizard.
	 * 
	 * @param application Application
	 */
	public CreateRasterWizard(Application application)
	{
		this.application = application;
		
		// The first step is given an empty step array; the raster step below is given this one.
		selectDataSet = new SelectDataSet(this, new I_WizardStep[] {}, this.application); 
		createRasterDataSet = new CreateRasterDataSet(this, selectDataSet, this.application);
		
		stepList = new WizardStepList(this);
		stepList.add(selectDataSet);
		stepList.add(createRasterDataSet);
		
		eventManager = new WizardEventManager();

		// The panel is built after stepList and eventManager are assigned, since it receives this
		// wizard and those getters return these fields.
		JPanel panel = WizardStyle.wizardPanel(this, true);
		dialog = MessageDialog.createDialog(this.application.getFrame(), getUserName(), false, panel);
		dialog.setSize(new Dimension(width, height));

		// The dialog is registered with CursorManager so the global busy-cursor calls can act on
		// it.
		CursorManager.addCursorSetter(new DefaultCursorSetter(dialog));
	}
	
	public void start()
	{
		WizardEventManager manager = getEventManager();
		manager.fireCanCancel(true);

		// Resetting to index 0 makes a repeated show begin again at the first step.
		stepList.setStepIndex(0);
	}

	public void cancel()
	{
		dialog.setVisible(false);
	}

	public void finish()
	{
		dialog.setVisible(false);
	}

	@Override
	public String getInternalName()
	{
		return "CreateRasterWizard";
	}

	@Override
	public String getUserName()
	{
		return Settings.getLanguage("wizard.createraster.wizard.name", "Create Cluster Overlay");
	}

	@Override
	public WizardStepList getStepList()
	{
		return stepList;
	}

	@Override
	public JComponent getComponent()
	{
		return null;
	}

	@Override
	public JComponent getHelpComponent()
	{
		return null;
	}

	@Override
	public WizardEventManager getEventManager()
	{
		return eventManager;
	}

	@Override
	public boolean hasTableOfContent()
	{
		return false;
	}

	@Override
	public boolean isSingleStep()
	{
		return false;
	}

	public void show()
	{
		start();
		dialog.setVisible(true);
	}
}
