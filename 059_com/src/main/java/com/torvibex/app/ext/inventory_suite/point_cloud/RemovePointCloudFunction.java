package com.torvibex.app.ext.inventory_suite.point_cloud;

import com.torvibex.app.ext.inventory_suite.panels.PointCloudPanel;
import com.torvibex.app.gps_photography.function.I_PhotoFunction;
import com.torvibex.app.gps_photography.function.PhotoFunctionGroup;
import com.torvibex.app.gps_photography.model.Photo;
import com.torvibex.app.gps_photography.photolist.PhotoList;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.ui.component.OToolBar;

import java.io.File;
import java.util.List;

import javax.swing.JPopupMenu;

/**
 * Photo function that removes the point cloud linked to the selected photo.
 */
public class RemovePointCloudFunction implements I_PhotoFunction, ToolAction.Listener
{

	/** The name of this functional. */
	public static final String NAME = "RemovePointCloud";

	/** The photo group. */
    private PhotoFunctionGroup photoGroup;

	/** The point cloud panel. */
    private PointCloudPanel pointCloudPanel;

	/** The remove function for the photo function. */
    private ToolAction removeAction;


	/**
	 * Default ctor with instances.
	 *
	 * @param photoGroup the photo group
	 * @param pointCloudPanel the point cloud panel
	 */
	public RemovePointCloudFunction(PhotoFunctionGroup photoGroup, PointCloudPanel pointCloudPanel)
	{
		// work set
		this.photoGroup = photoGroup;
		this.pointCloudPanel = pointCloudPanel;

		// remove action
		this.removeAction = ToolActionFactory.create("", "inventarisatie_suite.function.remove.pointcloud",
				"Remove Point Cloud", "Remove the Point Cloud", this);
	}

	/**
	 * Removal is enabled only while a photo is selected. The handler still checks for a null
	 * selection and a null name.
	 */
	@Override
	public void updateEnabled()
	{
		Photo photo = this.photoGroup.getPhotoBrowser().getSelectedPhoto();
		this.removeAction.setEnabled(photo != null);
	}

	/**
	 * Left empty because this function is offered only in the popup menu, not on a toolbar.
	 */
	@Override
	public void addToToolbar(OToolBar toolbar, boolean exclusive)
	{
	}

	@Override
	public void addToPopup(JPopupMenu popup)
	{
		// popup menu
		this.removeAction.addTo(popup);
	}


	@Override
	public String getName()
	{
		return NAME;
	}

	@Override
	public void actionPerformed(ToolAction action)
	{
		// Only the remove action is handled. Any other action passed to this listener is ignored.
		if (action == this.removeAction)
		{
			// get the selected photo
			Photo selectedPhoto = this.photoGroup.getPhotoBrowser().getSelectedPhoto();
			if (selectedPhoto == null)
			{
				return;
			}

			// get the name of the photo
			String name = selectedPhoto.getName();
			if (name == null)
			{
				return;
			}
			// get the object that is currently selected
			String objId = this.pointCloudPanel.getClient().getSelectedObjectId();

			// close the point cloud file first
			this.pointCloudPanel.closePointCloudFile(objId, name);

			// remove the point cloud
			Message.print("RemovePointCloudFunction", "Delete 'point cloud' with photo : " + name);
			// Removal runs after the panel has closed the file above. The parent directory it
			// returns is loaded back into the panel so the removed cloud disappears from the list.
			File parentDirectory = this.pointCloudPanel.getClient().removePointCloud(objId, name);
			this.pointCloudPanel.setDirectory(parentDirectory);

			// update the interface so that the first photo is again selected.
			PhotoList<Photo> photos = this.photoGroup.getPhotoBrowser().getPhotoList();
			// The first remaining photo is selected again after removal. If the list is empty,
			// nothing is selected here.
			List<Photo> photoList = photos.listPhotos();
			if (photoList.size() > 0)
			{
				Photo photo = photoList.get(0);
				photos.select(photo);
			}
		}
	}
}
