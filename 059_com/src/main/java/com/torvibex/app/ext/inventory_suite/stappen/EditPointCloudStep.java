package com.torvibex.app.ext.inventory_suite.stappen;

import com.torvibex.app.ext.inventory_suite.InventorySuiteClient;
import com.torvibex.app.ext.inventory_suite.client.I_InventoryItemWizard;
import com.torvibex.app.ext.inventory_suite.panels.PointCloudPanel;
import com.torvibex.app.gps_photography.model.Photo;
import com.torvibex.app.gps_photography.photolist.PhotoList;
import com.torvibex.orbitx.uif.util.ExportView;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.tool.Components;
import com.torvibex.tool.dialog.MessageDialog;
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
 * Wizard step to add and remove the point clouds of an inventory object.
 */
@SuppressWarnings("serial")
public final class EditPointCloudStep extends AbstractWizardStep implements PhotoList.Listener<Photo>, I_WizardStep2,
		ActionListener
{
	/** The client. */
	private InventorySuiteClient client;

	/** The wizard. */
	private I_InventoryItemWizard wizard;

	/** The add button. */
	private JButton addButton;

	/** The remove button. */
	private JButton removeButton;

	/**
	 * Default constructor of the <b>EditPointCloudStep</b> step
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
	public EditPointCloudStep(InventorySuiteClient client, I_InventoryItemWizard wizard, String title,
			String description)
	{
		// The base step is set up first, because the basic component taken at the end of this
		// constructor comes from it.
		super(wizard, title, description);

		this.client = client;
		this.wizard = wizard;

		///////////////////////////////////////////////////////////////////
		// create panel
		///////////////////////////////////////////////////////////////////
		JPanel panel = WizardStyle.stepPanel();

		///////////////////////////////////////////////////////////////////
		// ADD Point Cloud
		///////////////////////////////////////////////////////////////////
		WizardStyle.text(
				panel,
				Settings.getLanguage("inventarisatie_suite.step.point_cloud.text.add",
						"Add Point Clouds : \n 1. Make a selection of the point cloud\n 2. Click Add button below"),
				5);

		// Add and Remove are plain buttons, both handled by actionPerformed(ActionEvent) through
		// their event source.
		this.addButton = OrbitComponents.createButton(Settings.getLanguage(
				"inventarisatie_suite.step.point_cloud.button.add", "Add"));

		this.addButton.addActionListener(this);
		WizardStyle.buttons(panel, new JButton[]
		{ this.addButton }, 2);

		///////////////////////////////////////////////////////////////////
		// DELETE Point Cloud
		///////////////////////////////////////////////////////////////////
		WizardStyle
				.text(panel,
						Settings.getLanguage(
								"inventarisatie_suite.step.point_cloud.text.delete",
								"Remove Point Clouds : \n 1. Select a Point Cloud at right hand side\n 2. Click Remove button below"),
						5);
		this.removeButton = OrbitComponents.createButton(Settings.getLanguage(
				"inventarisatie_suite.step.point_cloud.button.remove", "Remove"));
		this.removeButton.addActionListener(this);
		WizardStyle.buttons(panel, new JButton[]
		{ this.removeButton }, 2);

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
		// set the panel to the point cloud panel
		PointCloudPanel panel = this.client.getPointCloudPanel();
		// The point cloud tab is shown first, so the remove button state below comes from the same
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
		PointCloudPanel panel = this.client.getPointCloudPanel();

		Photo selectedPhoto = panel.getPhotoBrowser().getSelectedPhoto();
		// Remove is enabled only while a point cloud photo is selected. The handler still checks
		// for a null selection and a null name.
		this.removeButton.setEnabled(selectedPhoto != null);
	}

	@Override
	public final void actionPerformed(ActionEvent evt)
	{
		if (evt.getSource() == this.addButton)
		{
			String objId = this.client.getObjId();

			// get a new point cloud file for the object
			File photoPointCloudFile = this.client.getNewPhotoPointCloudFile(objId);
			// A null file means no target file could be obtained for this object, so nothing is
			// added.
			if (photoPointCloudFile == null)
			{
				// no file
				return;
			}

			// add the point cloud
			Message.print("EditPointCloudStep", "Try to add 'point cloud' with photo : " + photoPointCloudFile.getName());
			// A false result is reported to the user as a missing point cloud selection. The
			// method returns before anything is exported.
			boolean success = this.client.addPointCloud(photoPointCloudFile);
			if (!success)
			{
				String title = Settings.getLanguage("inventarisatie_suite.step.point_cloud.selection.title",
						"Point Cloud selection");
				String message = Settings.getLanguage("inventarisatie_suite.step.point_cloud.selection.message",
						"No point cloud selection found!");
				MessageDialog.showWarningDialog(this.getComponent(), message, title);

				// finished processing..
				return;
			}

			// export the current view to the point cloud file path
			I_ViewportComponent viewportComponent = this.client.getDesktop().getViewportComponent();
			// The current view is written to the path of the new file, and only after the point
			// cloud was added successfully.
			ExportView.export(photoPointCloudFile.getAbsolutePath(), false, viewportComponent, null, null, false);

			// and update the current dir of the point cloud panel
			PointCloudPanel panel = this.client.getPointCloudPanel();
			// The panel switches to the new file's directory so the added point cloud appears in
			// its list.
			panel.setDirectory(photoPointCloudFile.getParentFile());

		}
		else if (evt.getSource() == this.removeButton)
		{
			// get the current point cloud panel!
			PointCloudPanel panel = this.client.getPointCloudPanel();

			// get the photo that we have currently selected in the photo panel..
			Photo selectedPhoto = panel.getPhotoBrowser().getSelectedPhoto();
			if (selectedPhoto == null)
			{
				// no photo selected - cannot delete..
				return;
			}

			// get the name of the photo
			String name = selectedPhoto.getName();
			if (name == null)
			{
				return;
			}

			// get the object that is currently selected
			String objId = this.client.getObjId();

			// close the point cloud file first
			panel.closePointCloudFile(objId, name);

			// remove the point cloud
			Message.print("EditPointCloudStep", "Delete 'point cloud' with photo : " + name);
			// Removal runs after the panel has closed the file above. The parent directory it
			// returns is loaded back into the panel.
			File parentDirectory = client.removePointCloud(objId, name);
			panel.setDirectory(parentDirectory);

			// update the interface so that the first photo is again selected.
			PhotoList<Photo> photos = panel.getPhotoBrowser().getPhotoList();
			List<Photo> photoList = photos.listPhotos();
			// The first remaining photo is selected again after removal. If the list is empty,
			// nothing is selected here.
			if (photoList.size() > 0)
			{
				Photo photo = photoList.get(0);
				photos.select(photo);
			}
		}
	}

	/**
	 * The listener is added on activation and removed only on cancel or stop. Deactivating the
	 * step leaves it registered on the point cloud panel's list.
	 */
	@Override
	public final void processEvent(String event, Object arguments)
	{
		// this is needed to be able to handle photo selection events...
		if (event.equals("activatedStep"))
		{
			PhotoList<Photo> photolist = this.client.getPointCloudPanel().getPhotoBrowser().getPhotoList();
			photolist.addListener(this);
		}

		if (event.equals("deactivatedStep"))
		{
			// do nothing
		}

		if (event.equals("cancelledWizard"))
		{
			PhotoList<Photo> photolist = this.client.getPointCloudPanel().getPhotoBrowser().getPhotoList();
			photolist.removeListener(this);
		}

		if (event.equals("stoppedWizard"))
		{
			PhotoList<Photo> photolist = this.client.getPointCloudPanel().getPhotoBrowser().getPhotoList();
			photolist.removeListener(this);
		}

	}

	/**
	 * The step never blocks the wizard, so an object may go on with or without point clouds.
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
	 * A selection change re-evaluates whether the remove button is enabled.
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
