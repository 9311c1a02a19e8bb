package com.torvibex.orbitx.pointcloud.format.vortex;

import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbitx.pointcloud.model.PointCloudProvider;
import com.torvibex.tool.Strings;

/**
 * POD point cloud files (Pointools). Their points can only be decoded by the Vortex library of
 * their maker, which this program does not ship; only their CRS (kept beside the file) is known.
 */
public final class VortexProvider
{
	private VortexProvider() {}

	/** True for a file with the POD extension. */
	public static boolean canOpen(String path)
	{ return Strings.endsWith(path.toLowerCase(),".pod");
	}

	/**
	 * Opening fails: decoding POD points needs the Vortex library.
	 */
	public static PointCloudProvider open(String path) throws Exception
	{ throw new RuntimeException("VortexProvider : Cannot read POD file '"+path+"': the Vortex library is not available");
	}

	/** The CRS recorded for the file, or null. */
	public static String getFileCRS(String path) throws Exception
	{ return DataSetCRS.getResourceCRS(path);
	}
}
