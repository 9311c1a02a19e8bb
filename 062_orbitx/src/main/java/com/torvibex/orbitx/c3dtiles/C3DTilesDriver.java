/*
 * Plugs the 3D tiles layer into the viewer's driver registry: register adds this driver to
 * DriverFactoryGL, acceptsFile and createView both defer to C3DTilesLayer.canOpen, and createView
 * wraps a new layer for the data set's file, with no runtime configuration, in a DataSetViewGL.
 */
package com.torvibex.orbitx.c3dtiles;

import com.torvibex.orbit.core.rendergl.layer.DataSetGL;
import com.torvibex.orbit.core.rendergl.layer.DataSetViewGL;
import com.torvibex.orbit.core.rendergl.layer.DriverFactoryGL;
import com.torvibex.orbit.core.rendergl.layer.DriverGL;
import com.torvibex.orbit.system.viewer.IMapViewer;
import com.torvibex.tool.extension.Extension;

/** Driver for opening 3-D tile set files. */
public final class C3DTilesDriver implements DriverGL, Extension {

	@Override
	public String getDescription() {
		return "Cesium 3D Tiles driver for opening resources";
	}

	@Override
	public void register() throws Exception {
		DriverFactoryGL.addDriver(this);
	}

	@Override
	public void unregister() throws Exception {
	}
	
	@Override
	public boolean acceptsFile(String fileName) {
		if (C3DTilesLayer.canOpen(fileName)) {
			return true;
		}
		return false;
	}

	@Override
	public DataSetViewGL createView(DataSetGL dataSet,
			IMapViewer mapViewer) throws Exception {
		
		if (C3DTilesLayer.canOpen(dataSet.getFileName())) {
			C3DTilesLayer C3DTilesLayer = 
				new C3DTilesLayer(dataSet.getFileName(), 
						null, 
						mapViewer.getViewRenderManager());
			
			return DataSetViewGL.wrapLayer(dataSet, mapViewer, C3DTilesLayer);
		}
		
		// Returned when canOpen rejects the data set's file name, so no view is created.
		return null;
	}

}
