/*
 * Converts a point cloud that the standard readers can open into an OPC file, reading all of it
 * through one provider. convertFile resolves the source CRS, hands both to OPCFile.writeFile and
 * then records that CRS for the new file.
 */
package com.torvibex.orbitx.pointcloud.format.opc;

import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbitx.pointcloud.model.PointCloudProvider;
import com.torvibex.orbitx.pointcloud.model.PointCloudReaderMR;
import com.torvibex.orbitx.pointcloud.model.ReadRequest;
import com.torvibex.orbitx.pointcloud.util.StandardReaders;
import com.torvibex.tool.message.Message;

import java.util.Properties;

public final class ConvertToOPC
{
	public static void convertFile(String pointcloudPath,String opcPath) throws Exception
	{ Message.print("ConvertToOPC","Opening pointcloud '"+pointcloudPath+"'");
	  PointCloudProvider p = StandardReaders.getProvider(pointcloudPath,ReadRequest.READ_ALL);
	  String pointcloudCRS = DataSetCRS.getResourceCRS(pointcloudPath);
	  // A CRS already recorded for the source path wins; otherwise the file CRS is taken only from
	  // a PointCloudReaderMR, so a null CRS can still be passed on.
	  if (pointcloudCRS==null)
	  { if (p.hasReader() instanceof PointCloudReaderMR)
	    { pointcloudCRS = ((PointCloudReaderMR)p.hasReader()).getFileCRS();
	    }
	  }
	  Message.print("ConvertToOPC","Pointcloud CRS is '"+pointcloudCRS+"'");
	  Properties opcProperties = new Properties();
	  Message.print("ConvertToOPC","Writing OPC file '"+opcPath+"'");
	  // The provider is closed in finally even when writing fails, and the CRS is stored for the
	  // OPC path only after writeFile returns.
	  try
	  { OPCFile.writeFile(opcPath,pointcloudCRS,p,opcProperties,null);
	    DataSetCRS.setResourceCRS(opcPath,pointcloudCRS);
	  }
	  finally
	  { p.close();
	  }
	  Message.print("ConvertToOPC","Written OPC file '"+opcPath+"'");
	}
}
