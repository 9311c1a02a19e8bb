package com.torvibex.app.ext.inventory_suite.stappen;

import com.torvibex.app.ext.inventory_suite.InventorySuiteClient;
import com.torvibex.app.ext.inventory_suite.client.I_InventoryItemWizard;
import com.torvibex.app.ext.inventory_suite.panels.FotoPanel;
import com.torvibex.app.ext.mapping.MappingExtension;
import com.torvibex.app.ext.panorama.PanoramaExtensionUtils;
import com.torvibex.app.gps_photography.model.Photo;
import com.torvibex.app.gps_photography.photolist.PhotoList;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.tool.Components;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.wizard2.AbstractWizardStep;
import com.torvibex.tool.wizard2.I_WizardStep2;
import com.torvibex.tool.wizard2.WizardStyle;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Wizard step to add and remove the photos of an inventory object.
 */
@SuppressWarnings("serial")
public final class EditPhotoStep extends AbstractWizardStep implements PhotoList.Listener<Photo>, ToolAction.Listener,
I_WizardStep2, ActionListener
{

	/** The client. */
	private InventorySuiteClient client;

	/** The wizard. */
	private I_InventoryItemWizard wizard;

	/** The delete button. */
	private JButton deleteButton;

	/** The photo action. */
	private ToolAction photoAction;

	/** The photo extension action. */
	private ToolAction photoExtensionAction;

	/** The panorama action. */
	private ToolAction panoramaAction;

	/**
	 * Default constructor of the <b>EditPhotoStep</b> step
	 * 
	 * @param client
	 *            the inventory suite client
	 * @param wizard
	 *            the wizard
	 * @param title
	 *            title of the step
	 * @param description
	 *            description of the step
	 */
	public EditPhotoStep(InventorySuiteClient client, I_InventoryItemWizard wizard, String title, String description)
	{
		// The base step is set up first, because the basic component taken at the end of this
		// constructor comes from it.
		super(wizard, title, description);

		this.client = client;
		this.wizard = wizard;

		///////////////////////////////////////////////////////////////////
		// ADD PHOTO OR PANORAMA actions
		///////////////////////////////////////////////////////////////////
		this.photoAction = ToolActionFactory.create("", "inventory_suite.addphoto", "Photo", "", (this));
		// Both photo actions share the same key and label. They differ only in which tool
		// actionPerformed selects for them.
		this.photoExtensionAction = ToolActionFactory.create("", "inventory_suite.addphoto", "Photo", "", (this));
		this.panoramaAction = ToolActionFactory.create("", "inventory_suite.addpanorama", "Panorama", "", (this));

		///////////////////////////////////////////////////////////////////
		// create panel
		///////////////////////////////////////////////////////////////////
		JPanel panel = WizardStyle.stepPanel();
		WizardStyle.text(
				panel,
				Settings.getLanguage("inventarisatie_suite.step.photo.text.add",
						"Selecteer een type uit de lijst en druk op de toets om het document toe te voegen."),
				5);

		///////////////////////////////////////////////////////////////////
		// ADD PHOTO OR PANORAMA
		///////////////////////////////////////////////////////////////////
		JButton photoButton = this.photoAction.createButton(true, false, true);
		// The photo button is hidden without a GPS photography tool, because actionPerformed calls
		// that tool without a null check.
		if (this.client.getGPSPhotographyTool() == null)
		{
			photoButton.setVisible(false);
		}

		// add photo from the GPS photography extension
		JButton photoExtensionButton = this.photoExtensionAction.createButton(true, false, true);
		// For the same reason, this button is hidden when the GPS photography extension is absent.
		if (this.client.getGPSPhotographyExtension() == null)
		{
			photoExtensionButton.setVisible(false);
		}

		// add panorama - only visible when panorama extensions are available
		JButton panoramaButton = this.panoramaAction.createButton(true, false, true);
		// The panorama button is shown only when panorama extensions exist, because its action
		// brings the mapping tab to the front.
		if (!PanoramaExtensionUtils.hasPanoramaExtensions(this.client.getApplication()))
		{
			panoramaButton.setVisible(false);
		}
		// place the buttons (add to the jpanel)
		WizardStyle.buttons(panel, new JButton[]
		{ photoButton, photoExtensionButton, panoramaButton }, 2);

		// also allow the user to change the default image resources etc.
		JPanel prefs = MappingExtension.getPanelAssetsPreferences(this.client.getDesktop());
		WizardStyle.components(panel, new JComponent[]
		{ prefs }, 2);

		///////////////////////////////////////////////////////////////////
		// DELETE
		///////////////////////////////////////////////////////////////////
		WizardStyle.text(
				panel,
				Settings.getLanguage("inventarisatie_suite.step.photo.text.delete",
						"Selecteer een foto uit de lijst met foto's en druk op de toets om de foto te verwijderen."),
				5);
		// Delete is a plain button handled by actionPerformed(ActionEvent), not a ToolAction like
		// the add buttons.
		this.deleteButton = OrbitComponents.createButton(Settings.getLanguage(
				"inventarisatie_suite.step.photo.button.delete", "Verwijderen"));
		this.deleteButton.addActionListener(this);
		WizardStyle.buttons(panel, new JButton[]
		{ this.deleteButton }, 2);

		///////////////////////////////////////////////////////////////////
		// NEXT
		///////////////////////////////////////////////////////////////////
		JPanel mainComponent = Components.assembleColumn(new Insets(0, 0, 10, 10), 1.0f, true,
				Components.assembleRow(null, 1.0f, true,
						this.wizard.getNextObjectAction().createButton()));
		panel.add(mainComponent, VerticalLayout.place(5, true, true));

		///////////////////////////////////////////////////////////////////
		// DONE
		///////////////////////////////////////////////////////////////////
		JPanel basicComponent = super.generateBasicComponent();
		WizardStyle.component(basicComponent, panel, VerticalLayout.place(5, true, true));
		super.setComponent(basicComponent);
	}

	/**
	 * Activated step.
	 */
	public final void activatedStep()
	{
		// set the panel to the foto panel
		FotoPanel panel = this.client.getPhotoPanel();
		// The photo tab is shown first, so the delete button state below comes from the same
		// browser the user sees.
		this.client.getInventarisatiePanel().setSelectedTab(panel.getComponent());

		// update the state
		this.refreshSelectionState();
	}

	/**
	 * Refresh selection state.
	 */
	private void refreshSelectionState()
	{
		FotoPanel panel = this.client.getPhotoPanel();

		Photo selectedPhoto = panel.getPhotoBrowser().getSelectedPhoto();
		// The delete button follows the selection of the photo panel's browser and is refreshed on
		// every selection change.
		this.deleteButton.setEnabled(selectedPhoto != null);
	}

	@Override
	public final void actionPerformed(ToolAction action)
	{
		if (action == this.photoAction)
		{
			// select the GPS photography tool
			this.client.getGPSPhotographyTool().setAsSelected();
		}
		else if (action == this.photoExtensionAction)
		{
			this.client.getGPSPhotographyExtension().setAsSelected();
		}
		else if (action == this.panoramaAction)
		{
			// bring the mapping tab to the front
			PanoramaExtensionUtils.mappingTabToFront(this.client.getApplication());
		}

	}

	@Override
	public final void actionPerformed(ActionEvent evt)
	{
		if (evt.getSource() == this.deleteButton)
		{
			// delete the currently selected photo
			try
			{
				// get the foto panel
				FotoPanel panel = this.client.getPhotoPanel();

				// get the name of the photo that is currently selected in the photo panel
				String name = panel.getPhotoBrowser().getSelectedPhoto().getName();
				if (name == null)
				{
					return;
				}

				// get the object that is currently selected
				String objId = this.client.getObjId();
				String objectTheme = this.client.getObjectTheme();

				// remove the photo link
				Message.print("EditPhotoStep", "Delete link-photo : " + name);
				// The returned photo directory is loaded back into the panel so the removed link
				// disappears from the list.
				String photoDir = (this.client).removeFotoCycloUitsnede(objectTheme, objId, name);
				panel.setDirectory(new File(photoDir));

				// update the object
				String dataSetKey = this.client.getDataSetNameByTheme(objectTheme);
				ObjectWrapper wrapper = this.client.findObject(dataSetKey, objId);
				this.client.setPositieInventarisatie(wrapper.getObject());
				this.client.setLijstMetFotosCyclos(objectTheme, objId, wrapper.getObject());

				// repaint the viewer
				this.client.getClientManager().getViewportComponent().getComponent().repaint();

				// update the interface so that the first photo is again selected.
				PhotoList<Photo> photos = panel.getPhotoBrowser().getPhotoList();
				// The first remaining photo is selected again after deletion. If the list is
				// empty, nothing is selected here.
				List<Photo> photoList = photos.listPhotos();
				if (photoList.size() > 0)
				{
					Photo photo = photoList.get(0);
					photos.select(photo);
				}
			}
			catch (Exception e)
			{
				Message.printError("EditPhotoStep", e, "Error bij het verwijderen van een foto uit de lijst.");
			}
		}

	}

	/**
	 * The photo list listener is added on activation and removed only on cancel or stop.
	 * Deactivating the step leaves it registered.
	 */
	@Override
	public final void processEvent(String event, Object arguments)
	{
		// this is needed to be able to handle photo selection events...
		if (event.equals("activatedStep"))
		{
			PhotoList<Photo> photolist = this.client.getPhotoPanel().getPhotoBrowser().getPhotoList();
			// The geometry step's panorama step is removed before the panorama integration state
			// is updated.
			photolist.addListener(this);

			// remove the panorama step
			this.wizard.getGeometryStep().removePanoramaStep();

			// update the panorama integration state
			this.client.getPanoramaIntegration().updateState();
		}

		if (event.equals("deactivatedStep"))
		{
			// do nothing
		}

		if (event.equals("cancelledWizard"))
		{
			PhotoList<Photo> photolist = this.client.getPhotoPanel().getPhotoBrowser().getPhotoList();
			photolist.removeListener(this);
		}

		if (event.equals("stoppedWizard"))
		{
			PhotoList<Photo> photolist = this.client.getPhotoPanel().getPhotoBrowser().getPhotoList();
			photolist.removeListener(this);
		}

	}

	/**
	 * The step never blocks the wizard, so an object may go on with or without photos.
	 */
	@Override
	public final boolean canProceed()
	{
		// we give the ability to finish it all...
		return true;
	}

	/**
	 * Only selection changes matter to this step. The other list events are ignored on purpose.
	 */
	@Override
	public final void photoAdded(PhotoList<Photo> photoList, Photo photo)
	{
		// do nothing
	}

	@Override
	public final void photoChanged(PhotoList<Photo> photoList, Photo photo)
	{
		// do nothing
	}

	@Override
	public final void photoRemoved(PhotoList<Photo> photoList, Photo photo)
	{
		// do nothing
	}

	/**
	 * A selection change re-evaluates whether the delete button is enabled.
	 */
	@Override
	public final void photoSelectionChanged(PhotoList<Photo> photoList)
	{
		this.refreshSelectionState();
	}

	@Override
	public final void photoSelectionDoubleclicked(PhotoList<Photo> photoList)
	{
		// do nothing
	}

	@Override
	public final void photoSelectionRightclicked(PhotoList<Photo> photoList)
	{
		// do nothing
	}

	@Override
	public final void photosCleared(PhotoList<Photo> photoList)
	{
		// do nothing
	}
}
