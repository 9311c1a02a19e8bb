package com.torvibex.app.ext.oblique.client.manager;

import com.torvibex.app.ext.oblique.datatype.ObliqueDataType;
import com.torvibex.app.ext.oblique.project.Project;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_Viewport;
import com.torvibex.orbit.system.client.ViewportListener;
import com.torvibex.orbitx.dem.datatype.DEM;
import com.torvibex.orbitx.dem.datatype.DEMDataType;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mutable.MDouble;

import java.awt.Color;
import java.awt.geom.Point2D;

/**
 * The focus manager
 * 
 */

public final class FocusManager
	implements ViewportListener {

	private ObliqueViewInterface obliqueView;

	/**
	 * Create the focus manager
	 * 
	 * @param obliqueView
	 */

	public FocusManager(ObliqueViewInterface obliqueView) {
		super();
		this.obliqueView = obliqueView;
		// Registering here makes viewportPostRender run after every render of the main viewport
		// for the life of this manager.
		obliqueView.getDesktop().getViewport().addListener(this);
	}

    /**
     * Get the height at the given position
     * @param crs
     * @param x
     * @param y
     * @return The height
     */

	public final double getZ(String crs, double x, double y) {

        // Height fallbacks: 0.0 while no project is open, and the project reference Z (0.0 by
        // default) when there is no oblique data, no DTM, or no valid height at the point.
        ObliqueProjectManager obliqueProjectManager = obliqueView.getObliqueProjectManager();
	    if (obliqueProjectManager == null) {
	        return 0.0;
	    }
        Project project = obliqueProjectManager.getProject();
        if (project == null) {
            return 0.0;
        }

        double referenceZ = Numbers.getDouble(project.getPropertyReferenceZ(), 0.0);

        // Get the oblique data type
        ObliqueDataType obliqueDataType = obliqueView.getObliqueDataType();
        if (obliqueDataType == null) {
            return referenceZ;
        }

        // Get the DTM used for the ground heights
        DEMDataType demType = obliqueDataType.getDtmDataType();
        if (demType == null) {
            return referenceZ;
        }
        DEM dem = demType.getDEM();
        MDouble height = new MDouble(0.0);
        boolean valid = dem.getHeightValue(new CRSCoordinate(crs, new Coord3dDouble(x, y, 0.0)), height, true);
        if (!valid) {
            return referenceZ;
        }

        return height.doubleValue();
    }

    /**
     * Get the height at the given line
     * @param crs
     * @param line
     * @return The height
     */

	public final double getZ(String crs, OLine3D line) {

        // Same fallbacks as the point version, but the height is where the line hits the DTM. No
        // intersection gives the reference Z.
        ObliqueProjectManager obliqueProjectManager = obliqueView.getObliqueProjectManager();
	    if (obliqueProjectManager == null) {
	        return 0.0;
	    }
        Project project = obliqueProjectManager.getProject();
        if (project == null) {
            return 0.0;
        }

        double referenceZ = Numbers.getDouble(project.getPropertyReferenceZ(), 0.0);

        // Get the oblique data type
        ObliqueDataType obliqueDataType = obliqueView.getObliqueDataType();
        if (obliqueDataType == null) {
            return referenceZ;
        }

        // Get the DTM used for the ground heights
        DEMDataType demType = obliqueDataType.getDtmDataType();
        if (demType == null) {
            return referenceZ;
        }

        DEM dem = demType.getDEM();
        OPoint3D ip = dem.getRayIntersection(crs, line);
        if (ip == null) {
            return referenceZ;
        }

        return ip.getZ();
    }

	/**
	 * Focus
	 */

	public final void focus() {
		try {

			// Get the view definition of the master view
			ViewDefinition viewDefinition = obliqueView.getDesktop().getViewport().getViewDefinition();
			// Without a system area or a CRS there is no georeferenced view center to focus on.
			if (!viewDefinition.hasSystemArea()) {
				return;
			}
			String crs = viewDefinition.getCRS();
			if (crs == null) {
				return;
			}

            // Get the ground height at the view center
            double z = getZ(crs, viewDefinition.getOriginX(), viewDefinition.getOriginY());
			// The ground height is looked up in the view CRS, before the center is transformed,
			// because getZ reads coordinates in the CRS it is given.
			Message.print("FocusManager", "Ground height at view center is "+z);

			// Transform to the data set CRS
			Point2D.Double center = ObliqueViewInterface.viewToDataSet(viewDefinition, new Point2D.Double(viewDefinition.getOriginX(),
					viewDefinition.getOriginY()), obliqueView.getProjectCRS());
			// The focus point takes its X/Y from the data set CRS and its Z from the view CRS. The
			// project manager ignores it while the focus is locked or no project bounds exist.
			OPoint3D focus = new OPoint3D(center.getX(), center.getY(), z, false);

			// Focus
			obliqueView.getObliqueProjectManager().focusObliques(focus);

		} catch (Exception e) {
			Message.printError("FocusManager", e, "Error while focus spatial viewers");
		}

	}

	/**
	 * Event before viewport rendering
	 * 
	 * @param viewport
	 */

	public final void viewportPreRender(I_Viewport viewport) {

	}

	/**
	 * Event after viewport rendering
	 * 
	 * @param viewport
	 */

	public final void viewportPostRender(I_Viewport viewport) {
		try {

			// Nothing is passed on to the oblique viewers until oblique data is loaded.
			ObliqueDataType obliqueDataType = obliqueView.getObliqueDataType();
			if (obliqueDataType == null) {
				return;
			}

			// Get the background
			ViewDefinition viewDefinition = viewport.getViewDefinition();
			Color background = viewDefinition.getBackground();
			if (background != null) {
				// The viewers take the main viewport background only when one is set; otherwise
				// they keep their own.
				obliqueView.setViewerBackground(background);
			}

			// Released the mouse event
			obliqueView.setReleasedMouseEvent();

			// Render spatial viewers
			obliqueView.renderViewers(true);

		} catch (

		Exception e) {
			Message.printError("FocusManager", e, "Error while post render viewport");
		}
	}

}
