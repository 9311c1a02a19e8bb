/*
 * Answers two HTTP measurement requests against a server-side oblique project, and request names
 * match without regard to case. Both requests look up projects from the query through
 * PhotoPositionService.findProjects, use the first match, and report bad input as a 400
 * ErrorResponse. HasElevationModel returns an XML document saying whether the project has a
 * terrain model. GetRayIntersection builds a 3D ray from six query values and intersects it with
 * that model or, if there is none, with the project's reference height. It returns the hit in the
 * target CRS and in EPSG:4326, together with its distance from the ray start.
 */
package com.torvibex.app.ext.oblique.service;

import com.torvibex.app.ext.publisher.service.AbstractService;
import com.torvibex.app.ext.publisher.util.ErrorResponse;
import com.torvibex.app.ext.publisher.util.ServiceUser;
import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbitx.dem.datatype.DEMDataType;
import com.torvibex.services.login.publics.Login;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.http.query.HTTPQuery;
import com.torvibex.tool.http.query.ParameterDefinition;
import com.torvibex.tool.http.streams.RequestHeaderReader;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.network.I_ServiceContainer;

import java.io.InputStream;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class MeasureService extends AbstractService {
	/**
	 * These query parameters name the ray's CRS and the X, Y and Z of its points P0 and P1.
	 */
	private final static ParameterDefinition rayCrs = new ParameterDefinition("RayCRS", false, "");
	private final static ParameterDefinition rayX0 = new ParameterDefinition("RayX0", false, "");
	private final static ParameterDefinition rayY0 = new ParameterDefinition("RayY0", false, "");
	private final static ParameterDefinition rayZ0 = new ParameterDefinition("RayZ0", false, "");
	private final static ParameterDefinition rayX1 = new ParameterDefinition("RayX1", false, "");
	private final static ParameterDefinition rayY1 = new ParameterDefinition("RayY1", false, "");
	private final static ParameterDefinition rayZ1 = new ParameterDefinition("RayZ1", false, "");
	/**
	 * TargetCRS is declared with null instead of an empty string, and doOperation tests for null
	 * to fall back to the ray CRS.
	 */
	private final static ParameterDefinition targetCrs = new ParameterDefinition("TargetCRS", false, null);
	/**
	 * Set once in the constructor and handed to findProjects on each request.
	 */
	private ServerProjectManager projectManager;

	public MeasureService( I_ServiceContainer serviceContext,
			ServerProjectManager projectManager) throws Exception {
		super("Publisher", serviceContext);
		this.projectManager = projectManager;
	}

	public final ServerProjectManager getProjectManager() {
		return projectManager;
	}

	@Override
	public final String getName() {
		return "ObliqueMeasure";
	}

	@Override
	protected final Object doOperation(String name, Login login,
			ServiceUser serviceUser, RequestHeaderReader header,
			HTTPQuery httpQuery, InputStream inputBody) throws Exception {
		Message.print("MeasureService", "Running request '" + name + "'");
		if (name.equalsIgnoreCase("HasElevationModel")) {
			String projectName = httpQuery
					.getParameterValue(PhotoPositionService.PROJECT);
			// An empty project value is rejected with missing_parameter before any lookup is made.
			if (projectName.length() == 0) {
				return new ErrorResponse(400, "missing_parameter",
						"Missing parameter '"
								+ PhotoPositionService.PROJECT.getName() + "'");
			}
			ArrayList<ServerProject> projects = PhotoPositionService
					.findProjects(httpQuery, getProjectManager());
			// No match gives invalid_parameter, and when several projects match only the first is
			// used.
			if (projects.size() == 0) {
				return new ErrorResponse(400, "invalid_parameter",
						"No project found.");
			}
			ServerProject project = projects.get(0);
			Message.print("MeasureService", "Found project '"
					+ project.getName() + "'");
			// Elevation counts as available exactly when the project's data type has a DTM data
			// type.
			boolean hasElevation = project.getDataType().getDtmDataType() != null;
			Message.print("MeasureService", "Found? " + hasElevation);
			Document response = XMLDocuments.newDocument();
			Element root = XMLDocuments.appendElement(response,
					"HeightModel", null);
			// The boolean is written as the text true or false under HeightModel/Available.
			XMLDocuments.appendElement(root, "Available", hasElevation + "");
			return response;
		} else if (name.equalsIgnoreCase("GetRayIntersection")) {
			String projectName = httpQuery
					.getParameterValue(PhotoPositionService.PROJECT);
			// The same project checks as in HasElevationModel run here before the ray is read.
			if (projectName.length() == 0) {
				return new ErrorResponse(400, "missing_parameter",
						"Missing parameter '"
								+ PhotoPositionService.PROJECT.getName() + "'");
			}
			ArrayList<ServerProject> projects = PhotoPositionService
					.findProjects(httpQuery, getProjectManager());
			if (projects.size() == 0) {
				return new ErrorResponse(400, "invalid_parameter",
						"No project found.");
			}
			ServerProject project = projects.get(0);
			Message.print("MeasureService", "Found project '"
					+ project.getName() + "'");

			String rayCrsValue = httpQuery.getParameterValue(rayCrs);
			String targetCrsValue = httpQuery.getParameterValue(targetCrs);
			// Each coordinate goes through Numbers.getDouble with 0.0 as the fallback value.
			double rayX0Value = Numbers.getDouble(httpQuery
					.getParameterValue(rayX0), 0.0);
			double rayY0Value = Numbers.getDouble(httpQuery
					.getParameterValue(rayY0), 0.0);
			double rayZ0Value = Numbers.getDouble(httpQuery
					.getParameterValue(rayZ0), 0.0);
			double rayX1Value = Numbers.getDouble(httpQuery
					.getParameterValue(rayX1), 0.0);
			double rayY1Value = Numbers.getDouble(httpQuery
					.getParameterValue(rayY1), 0.0);
			double rayZ1Value = Numbers.getDouble(httpQuery
					.getParameterValue(rayZ1), 0.0);
			OLine3D rayValue = new OLine3D(new OPoint3D(rayX0Value, rayY0Value,
					rayZ0Value, false), new OPoint3D(rayX1Value, rayY1Value,
					rayZ1Value, false), false);
			Message.print("MeasureService", "Ray CRS '" + rayCrsValue + "'");
			Message.print("MeasureService", "Ray P0 " + rayValue.getPoint0());
			Message.print("MeasureService", "Ray P1 " + rayValue.getPoint1());

			OPoint3D rayIntersection;
			DEMDataType dataType = project.getDataType().getDtmDataType();
			// With no DEM, the ray meets the horizontal plane at the project's reference height.
			// getPointAtZ gives the ray parameter where Z equals referenceZ, and getPoint turns
			// that parameter into the point.
			if (dataType == null) {
				double referenceZ = project.getReferenceZ();
				Message.print("MeasureService",
						"No DEM intersection, using reference height "
								+ referenceZ);
				double alpha = rayValue.getPointAtZ(referenceZ);
				rayIntersection = rayValue.getPoint(alpha);
			} else {
				// The DEM receives the ray's CRS so it can read the ray coordinates, and its
				// result may be null, which is reported below as not found.
				rayIntersection = dataType.getDEM().getRayIntersection(rayCrsValue, rayValue);
			}
			Message.print("MeasureService", "DEM intersection "
					+ rayIntersection);

			// When TargetCRS is absent, the result stays in the ray CRS, so the transform below
			// maps a CRS to itself.
			if (targetCrsValue == null) {
				targetCrsValue = rayCrsValue;
			}

			Document response = XMLDocuments.newDocument();
			Element intersection = XMLDocuments.appendElement(response,
					"Intersection", null);
			// Found is written on both outcomes, so a client can read it before looking for
			// Position.
			XMLDocuments.appendElement(intersection, "Found", (rayIntersection != null) + "");

			if (rayIntersection != null) {
				// Both the target position and the WGS position are transformed from the raw
				// intersection, not from each other.
				OPoint3D targetPosition = CRSTransform.transformPoint(
						rayIntersection, rayCrsValue, targetCrsValue);

				XMLDocuments.appendElement(intersection, "CRS", CRS.encodeCRSCode(targetCrsValue));

				Element position = XMLDocuments.appendElement(intersection, "Position", null);
				XMLDocuments.appendElement(position, "X", targetPosition.getX() + "");
				XMLDocuments.appendElement(position, "Y", targetPosition.getY() + "");
				XMLDocuments.appendElement(position, "Z", targetPosition.getZ() + "");

				// 4326 is the EPSG code for WGS 84, which matches the WGSPosition element.
				OPoint3D position4326 = CRSTransform.transformPoint(
						rayIntersection, rayCrsValue,
						"4326");

				Element wgsPosition = XMLDocuments.appendElement(intersection, "WGSPosition", null);
				XMLDocuments.appendElement(wgsPosition, "X", position4326.getX() + "");
				XMLDocuments.appendElement(wgsPosition, "Y", position4326.getY() + "");
				XMLDocuments.appendElement(wgsPosition, "Z", position4326.getZ() + "");

				// Distance is measured from P0 to the intersection in ray CRS units, before any
				// transform; for P0 at (0,0,100) and a hit at (30,40,100) it is 50.
				XMLDocuments.appendElement(intersection, "Distance", rayIntersection
						.getDistance(rayValue.getPoint0()) + "");
			}
			return response;
		}
		// Request names other than the two above return null.
		return null;
	}
}
