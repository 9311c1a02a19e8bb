package com.torvibex.orbitx.pointcloud.format.vortex;

import com.torvibex.orbitx.pointcloud.model.PointCloudProvider;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.status.Code;

import java.util.Properties;

/**
 * Writing POD files needs the Vortex library of their maker, which this program does not ship.
 */
public final class PODWriter
{
	private PODWriter() {}

	/**
	 * Writing fails with an explanation: the Vortex library is not available.
	 */
	public static Code writeFile(String file,String crs,PointCloudProvider points,Properties parameters,ProgressMonitor monitor) throws Exception
	{ throw new RuntimeException("PODWriter : Cannot write POD file '"+file+"': the Vortex library is not available");
	}
}
