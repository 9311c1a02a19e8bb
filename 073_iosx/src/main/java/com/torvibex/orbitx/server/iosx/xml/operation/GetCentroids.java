package com.torvibex.orbitx.server.iosx.xml.operation;

import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.system.Transform;
import com.torvibex.orbit.core.object.ObjectHolder;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.dataset.operation.GetDataSetDescriptionOperation;
import com.torvibex.orbit.system.dataset.operation.GetDataSetDescriptionResult;
import com.torvibex.orbitx.server.ios.ext.I_IOSServer;
import com.torvibex.orbitx.server.ios.ext.I_IOSSession;
import com.torvibex.orbitx.server.iosx.xml.I_XMLOperation;
import com.torvibex.services.login.publics.Login;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.message.Message;

import org.w3c.dom.Element;

/**
 * Gather the centroids of the geometries contained in a selection.
 */
public final class GetCentroids implements I_XMLOperation {


    /**
	 * Does this operator support the given request.
	 *
     * @param server Server.
	 * @param session Session.
	 * @param e Element. This method should check if the node name of this
	 * element is the one corresponding to the operator.
     * @param login Login.
	 * @return True if the element corresponds to the operator.
	 * @exception Exception An error happened.
	 */
	@Override
	public final boolean canRun(I_IOSServer server, I_IOSSession session, Element e, Login login) throws Exception {
		// The name is compared ignoring case.
		return e.getNodeName().equalsIgnoreCase("GetCentroids");
	}


    /**
	 * Run the given operation.
	 *
     * @param server Server.
	 * @param session Session.
	 * @param icElement Incognita Operation Node.
	 * @param operationElement Operation element.
     * @param login Login.
	 * @exception Exception An error happened.
	 */
	@Override
	public final void run(I_IOSServer server, I_IOSSession session, Element icElement, Element operationElement, Login login) throws Exception {
		Message.print("GetCentroids", "Running a GET_CENTROIDS operation");
		// CentroidList is appended first, so it exists even when there is no selection. If a later
		// step throws, the list holds the centroids added so far.
		Element centroidList = XMLDocuments.appendElement(operationElement, "CentroidList", null);

		// Find the name of the group holding the list of objects the user has selected.
		ObjectHolder[] holders = null;
		String selectedGroupName =
			XMLDocuments.getChildValue(icElement, "SelectionGroupName", "SelectedObjects");

		// Find the optional CRS we can optionally return the centroid in.
		String targetCRS = XMLDocuments.getChildValue(icElement, "TargetCRS", null);

		// Retrieve the list of objects the user has selected.
		if (session!=null) {
			holders = (ObjectHolder[])session.getParameter(selectedGroupName);
		}


		// For each geometry, retrieve all centroids.
		if (holders!=null && holders.length>0) {
			for (int a=0; a<holders.length; a++) {
				// The reference is built as dataset:model:id, for example "roads:12:345".
				String objectCode = holders[a].getDataSetName() + ":" +
					holders[a].getModelId() + ":" + holders[a].getObjectId();
				SpatialInformationObject iso = holders[a].getObject();
				Coord2dDouble[] points = new Coord2dDouble[] {iso.getSpatialObject().getCentroid()};
				for (int b=0; b<points.length; b++) {
					Coord2dDouble c = points[b];
					if (targetCRS!=null) {
			            // The dataset description is fetched again for every centroid, and the
			            // transform overwrites c in place.
			            String crs = ((GetDataSetDescriptionResult)server.runDataSetOperation(login, new GetDataSetDescriptionOperation(holders[a].getDataSetName()))).getDescription().getCRS();
			            if (crs!=null) {
				            if (targetCRS!=null) {
			                      // When the two CRS are equal or no transform exists, the
			                      // centroid is returned in the dataset CRS without any notice.
			                      if (!crs.equals(targetCRS) && Transform.canTransform(
										crs, targetCRS)) {
		                        		Transform.transform(crs, c, targetCRS, c);
			                      }
			                }
			            }
					} else {
			            // Without TargetCRS, the CRS of the session's last view definition is the
			            // target.
			            ViewDefinition vd = (ViewDefinition)session.getParameter("LastViewDefinition");
			              GetDataSetDescriptionResult datasetDescription = (GetDataSetDescriptionResult)server.runDataSetOperation(login, new GetDataSetDescriptionOperation(holders[a].getDataSetName()));
			              // ConvertToView defaults to true. Only a value that parses as false
			              // keeps the dataset coordinates.
			              boolean convertToView = Numbers.getBoolean(
			                  (String)session.getParameter("ConvertToView")
			                  , true);
			              if (convertToView) {
			                String crs = datasetDescription.getDescription().getCRS();
			                String viewCRS = vd==null ? null : vd.getCRS();
			                if (crs!=null) {
			                  if (viewCRS!=null) {
			                      if (!crs.equals(viewCRS) && Transform.canTransform(
										crs, viewCRS)) {
		                        		Transform.transform(crs, c, viewCRS, c);
			                      }
			                  }
			                }
			              }
					}
					// X and Y are written as Java double text.
					Element centroidElement = XMLDocuments.appendElement(centroidList, "Centroid", null);
					XMLDocuments.appendElement(centroidElement, "X", "" + c.getX());
					XMLDocuments.appendElement(centroidElement, "Y", "" + c.getY());
					XMLDocuments.appendElement(centroidElement, "ObjectReference", "" + objectCode);
				}
			}
		}

	}

}
