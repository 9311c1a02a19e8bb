/*
 * Pairs selection parameters with the mask attribute file they name, which is opened through the
 * owning FileReader's cache of external readers. The static helpers accept a null selection,
 * meaning none, and then return null or 0.
 */
package com.torvibex.orbitx.pointcloud.format.opc.file3;

import com.torvibex.orbitx.pointcloud.model.PointCloudSelectionParameters;
import com.torvibex.tool.Files;

final class OPCSelection
{	
	private PointCloudSelectionParameters selectionParameters;
	/**
	 * Reader for the mask file, whose path is resolved against the OPC file's path; it keeps its
	 * own stored attribute name.
	 */
	private ExternalAttributeReader maskReader;
	
	/**
	 * Throws a RuntimeException when the mask attribute's type is not 1.
	 */
	OPCSelection(PointCloudSelectionParameters selectionParameters,FileReader fileReader) throws Exception
	{ this.selectionParameters = selectionParameters;
      selectionParameters.getAttributeName();
	  this.maskReader = fileReader.getExternalAttributeReader(null,Files.getAbsolute(fileReader.getPath(),selectionParameters.getAttributeName()));
	  // Type 1 is the boolean attribute type.
	  if (this.maskReader.getAttribute().getType()!=1)
	  { throw new RuntimeException("OPCSelection : The selection mask attribute '"+selectionParameters.getAttributeName()+"' should be boolean, not "+this.maskReader.getAttribute());
	  }
	}
	
	/**
	 * A visibility change always uses the mask, a colour-only change uses it only for blocks that
	 * are not loadable, and any other selection needs no mask.
	 */
	static ExternalAttributeReader getMaskReader(OPCSelection selection,boolean isLoadableBlock)
	{ if (selection==null) return null;
	  if (selection.selectionParameters.changesVisibility()) return selection.maskReader;
	  if (selection.selectionParameters.changesColor())
	  { if (isLoadableBlock) return null;
	    return selection.maskReader;
	  }
	  return null;
	}
	static int getSelectionType(OPCSelection selection)
	{ if (selection==null) { return 0; }
	  return selection.selectionParameters.getSelectionType();
	}
	static int getOutsideType(OPCSelection selection)
	{ if (selection==null) { return 0; }
	  return selection.selectionParameters.getOutsideType();
	}
}
