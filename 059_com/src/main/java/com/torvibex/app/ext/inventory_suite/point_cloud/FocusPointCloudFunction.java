package com.torvibex.app.ext.inventory_suite.point_cloud;

import com.torvibex.app.ext.inventory_suite.panels.PointCloudPanel;
import com.torvibex.app.gps_photography.function.I_PhotoFunction;
import com.torvibex.app.gps_photography.function.PhotoFunctionGroup;
import com.torvibex.app.gps_photography.model.Photo;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbitx.uif.viewer.action.ZoomBoundsAction;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.ui.component.OToolBar;

import java.io.File;

import javax.swing.JPopupMenu;

/**
 * Photo function that zooms the viewer to the bounds of the point cloud linked to the selected photo.
 */
public class FocusPointCloudFunction implements I_PhotoFunction, ToolAction.Listener {

	/** The name of this function. */
	public static final String NAME = "FocusPointCloud";

	/** The photo group. */
    private PhotoFunctionGroup photoGroup;

	/** The point cloud panel. */
    private PointCloudPanel pointCloudPanel;

	/** The focus action. */
    private ToolAction focusAction;


	/**
	 * Instantiates a new focus point cloud function.
	 *
	 * @param photoGroup the photo group
	 * @param pointCloudPanel the point cloud panel
	 */
	public FocusPointCloudFunction(PhotoFunctionGroup photoGroup, PointCloudPanel pointCloudPanel)
	{
		// work set
		this.photoGroup = photoGroup;
		this.pointCloudPanel = pointCloudPanel;

		// focus action
		this.focusAction = ToolActionFactory.create("", "inventarisatie_suite.function.focus.pointcloud",
				"Focus", "Focus the Point Cloud", this);
	}

	/**
	 * Focus is enabled only while a photo is selected. The handler checks again, because the
	 * selection can change between this update and the click.
	 */
	@Override
	public void updateEnabled()
	{
		Photo photo = this.photoGroup.getPhotoBrowser().getSelectedPhoto();
		this.focusAction.setEnabled(photo != null);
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
		this.focusAction.addTo(popup);
	}

	@Override
	public String getName()
	{
		return NAME;
	}

	@Override
	public void actionPerformed(ToolAction action)
	{
		// Only the focus action is handled. Any other action passed to this listener is ignored.
		if (action == this.focusAction)
		{
			I_OrbitClient client = null;
			try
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

				Message.print("FocusPointCloudFunction", "Get point cloud file with photo : " + name);
				File pointCloudFile = this.pointCloudPanel.getClient().getPointCloudFile(objId, name);
				if (pointCloudFile == null)
				{
					return;
				}

				Message.print("FocusPointCloudFunction", "Zoom to the bounds of the point cloud : "
						+ pointCloudFile.getAbsolutePath());
				// A separate client is opened only to read the dataset bounds of the point cloud
				// file. Every early return below closes it again.
				client = OrbitClientFactory.create();
				client.open();

				I_DataSet set = client.openDataSet(pointCloudFile.getAbsolutePath());
				if (set == null)
				{
					client.close();
					return;
				}

				// the description gives the CRS of the bounds
				DataSetDescription description = set.getDataSetDescription();
				if (description == null)
				{
					client.close();
					return;
				}
				
				// The bounds need a CRS, so a description without one ends the action without
				// zooming.
				String crs = description.getCRS();
				if (crs == null)
				{
					client.close();
					return;
				}
				 
				// get the spatial bounds.
				CRSSpatialBounds bounds = new CRSSpatialBounds(crs, set.getBounds());

				// zoom the viewer to the bounds of the point cloud
				Message.print("FocusPointCloudFunction", "Zoom to bounds of the point cloud");
				// The zoom is applied to the desktop of the panel's client, not the temporary
				// client. The temporary client is closed only after the zoom.
				ZoomBoundsAction.zoomToBounds(this.pointCloudPanel.getClient().getDesktop(), bounds);

				client.close();
			}
			catch (Exception ex)
			{
				// Exceptions from the lookup, the dataset or the zoom are logged here and not
				// passed to the caller.
				Message.printError("FocusPointCloudFunction", ex, "Error while focus the point cloud.");
				if (client != null)
				{
					try
					{
						client.close();
					}
					catch (Exception closeEx)
					{
						Message.printError("FocusPointCloudFunction", closeEx, "Error while closing the client.");
					}
				}
			}
		}
	}
}
