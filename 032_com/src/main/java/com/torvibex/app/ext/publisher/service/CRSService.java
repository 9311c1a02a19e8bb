/*
 * Answers the CRSService requests of the publisher. The inherited acceptsRequest routes a request
 * here when its Service parameter matches getName. The inherited processRequest authenticates the
 * caller and checks plugin access, then calls doOperation. doOperation dispatches on the request
 * name, either to transform a posted coordinate list between two CRS or to describe one CRS. Each
 * handler returns an XML Document on success or an ErrorResponse, which processRequest turns into
 * an XML error body with its HTTP status.
 */
package com.torvibex.app.ext.publisher.service;

import com.torvibex.app.ext.publisher.util.ErrorResponse;
import com.torvibex.app.ext.publisher.util.HTTPUtil;
import com.torvibex.app.ext.publisher.util.ServiceUser;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.system.Axis;
import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.orbit.core.coordinate.system.CRSFactory;
import com.torvibex.orbit.core.coordinate.system.Unit;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.plugin.wsc.util.CRSUtil;
import com.torvibex.services.login.publics.Login;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.datakey.DataKeyStoreXML;
import com.torvibex.tool.dataobject.datakey.DataKeyReader;
import com.torvibex.tool.dataobject.datakey.DataKeyWriter;
import com.torvibex.tool.http.query.HTTPQuery;
import com.torvibex.tool.http.query.ParameterDefinition;
import com.torvibex.tool.http.streams.RequestHeaderReader;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.network.I_ServiceContainer;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Holds no state of its own beyond the inherited application name and service container, so each
 * request is handled independently.
 */
public final class CRSService extends AbstractService {

	// orbit/exampleproject/1.0/crs?Service=CRSService&SourceCRS=EPSG%3A3857&TargetCRS=EPSG%3A4326&Request=TransformCoordinateList
	// orbit/exampleproject/1.0/crs?Service=CRSService&SourceCRS=EPSG%3A3857&Request=GetCRSDescription
	
	private static final ParameterDefinition sourceCrsParameter = new ParameterDefinition( "SourceCRS", false, "");
	/**
	 * Both handlers test these values with length()==0 rather than null, so they rely on
	 * getParameterValue returning a non-null value when the parameter is absent.
	 */
	private static final ParameterDefinition targetCrsParameter = new ParameterDefinition( "TargetCRS", false, "");
	
	
	public CRSService( I_ServiceContainer _serviceContainer) throws Exception {
		// The application name "Publisher" is what processRequest passes to
		// HTTPLogin.findOrCreateLogin when it authenticates each request.
		super( "Publisher", _serviceContainer);
	}

	@Override
	public final String getName() {
		// acceptsRequest compares this name to the Service parameter ignoring case, so
		// "crsservice" also selects this service.
		return "CRSService";
	}
	
	/**
	 * This service does not require a plugin license.
	 * @param requestName
	 */
	@Override
	public final boolean isRequestRequiresLicense( String requestName) {
		// With false, processRequest skips validatePluginLicense. Because isRequestSecured is
		// inherited and returns true, login and validatePluginAccess still run for every request.
		return false;
	}


	@Override
	protected final Object doOperation(
			String requestName, 
			Login login, ServiceUser user,
			RequestHeaderReader headerReader, 
			HTTPQuery query, 
			InputStream content)
			throws Exception {

		Message.print( "CRSService", "Running request '"+requestName+"'");
		
		// Request names are matched ignoring case. GetCRSLocalTransform and any unknown name
		// return null, which processRequest sends as a status 200 response with an empty body.
		if( requestName.equalsIgnoreCase( "TransformCoordinateList")) {
			return transformCoordinateList( login, user, headerReader, query, content);
		}
		else if( requestName.equalsIgnoreCase( "GetCRSDescription")) {
			return getCRSDescription( login, user, headerReader, query, content);
		}
		else if( requestName.equalsIgnoreCase( "GetCRSLocalTransform")) {
			return null;
		}

		return null;
	}
	
	/**
	 * Transform a list of coordinates between two CRS
	 * 
	 * @param login
	 * @param user
	 * @param headerReader
	 * @param query
	 * @param content
	 * @throws Exception
	 */
	private Object transformCoordinateList( Login login, ServiceUser user,
			RequestHeaderReader headerReader, 
			HTTPQuery query, 
			InputStream content) throws Exception {
		
		// A zero value, including the 0 fallback passed here, stops the request with 400 before
		// any body is read.
		int contentLength = Numbers.getInteger( headerReader.getFieldValue( "Content-Length"), 0);
		
		if(contentLength==0) {
			return new ErrorResponse( 400, "missing_parameter", "Missing parameter value 'Content-Length'");
		}
		
		String sourceCRSName = query.getParameterValue( sourceCrsParameter);
		if( sourceCRSName.length()==0) {
			return new ErrorResponse( 
					400, 
					"missing_parameter",
					"Parameter missing : '"+sourceCrsParameter.getName()+"'.");
		}
		
		String targetCRSName = query.getParameterValue( targetCrsParameter);
		if( targetCRSName.length()==0) {
			return new ErrorResponse( 
					400, 
					"missing_parameter",
					"Parameter missing : '"+targetCrsParameter.getName()+"'.");
		}
		
		// Both CRS names are parsed and checked before the body is read, so an invalid code
		// returns 400 without consuming the posted content.
		String sourceCRS = CRSUtil.parseOrbitCRS( sourceCRSName);
		if( sourceCRS==null) {
			return new ErrorResponse( 
					400, 
					ERROR_INVALID_PARAMETER,
					"Parameter '"+sourceCrsParameter.getName()+"' is not a valid crs code.");
		}
		
		String targetCRS = CRSUtil.parseOrbitCRS( targetCRSName);
		if( targetCRS==null) {
			return new ErrorResponse( 
					400, 
					ERROR_INVALID_PARAMETER,
					"Parameter '"+targetCrsParameter.getName()+"' is not a valid crs code.");
		}
				
		// The body is read using the length taken from the request header.
		Document document = HTTPUtil.getPostedXMLDocument( content, contentLength);

		CRSTransform transform = new CRSTransform( sourceCRS, targetCRS);
		List<Coord3dDouble> transformedCoords = new ArrayList<Coord3dDouble>();
		// The posted body is expected to hold a CoordinateList with Coordinate children. Each
		// child is read into a DataKey, built into a Coord3dDouble and transformed in document
		// order.
		Node coordinateListNode = XMLDocuments.getChild(document, "CoordinateList");
		for( Node coordinateNode : XMLDocuments.getChildren( coordinateListNode, "Coordinate")) {
			DataKey coordKey = DataKeyStoreXML.asDataKey( coordinateNode);
			Coord3dDouble coord = (Coord3dDouble)DataKeyReader.create( coordKey, Coord3dDouble.class.getCanonicalName());
			Coord3dDouble result = transform.transform( coord);
			transformedCoords.add( result);
		}
		
		// Build the document of the transformed coordinates
		Document resultDocument = XMLDocuments.newDocument();

		// The response mirrors the input layout, one Coordinate element per input coordinate and
		// in the same order. For example, three posted coordinates give three Coordinate elements
		// here.
		Element root = XMLDocuments.appendElement( resultDocument, "CoordinateList", null);
		for(Coord3dDouble coord0 : transformedCoords) {
			Element coordinateElement = XMLDocuments.appendElement( root, "Coordinate", null);
			DataKeyStoreXML.appendToElement( coordinateElement, DataKeyWriter.getProperties( coord0));
		}
		Message.print( "CRSService", "Transformed "+transformedCoords.size()+" coordinates from '"+sourceCRS+"' to '"+targetCRS+"'");
		
		return resultDocument;
	}
	
	private Object getCRSDescription( Login login, ServiceUser user,
			RequestHeaderReader headerReader, 
			HTTPQuery query, 
			InputStream content) throws Exception {
		
		String sourceCRSName = query.getParameterValue( sourceCrsParameter);
		if( sourceCRSName.length()==0) {
			return new ErrorResponse( 
					400, 
					"missing_parameter",
					"Parameter missing : '"+sourceCrsParameter.getName()+"'.");
		}
		
		String sourceCRSCode = CRSUtil.parseOrbitCRS( sourceCRSName);
		if( sourceCRSCode==null) {
			return new ErrorResponse( 
					400, 
					ERROR_INVALID_PARAMETER,
					"Parameter '"+sourceCrsParameter.getName()+"' is not a valid crs code.");
		}

		// A code that parseOrbitCRS accepts may still be unknown to CRSFactory, and that case also
		// returns 400.
		CRS crs = CRSFactory.getCRS( sourceCRSCode);
		if( crs==null) {
			return new ErrorResponse( 
					400, 
					ERROR_INVALID_PARAMETER,
					"Parameter '"+sourceCrsParameter.getName()+"' is not a known CRS.");			
		}
		
		Document document = XMLDocuments.newDocument();
		Element root = XMLDocuments.appendElement( document, "CRS", null);
		XMLDocuments.appendElement( root, "Code", CRS.encodeCRSCode(""+crs.getCode()));
		XMLDocuments.appendElement( root, "Name", crs.getName());
		
		// When the CRS has no description, the response carries only Code and Name.
		if( crs.getDescription()!=null) {
			XMLDocuments.appendElement( root, "AreaName", crs.getDescription().getAreaName());
			XMLDocuments.appendElement( root, "Type", crs.getDescription().getTypeLabel());
			// Code and Name were already written from the full CRS. For a compound CRS, only the
			// unit lookup below uses the horizontal component.
			if( crs.isCompound()) {
				crs = crs.getHorizontalComponent();
			}
			Axis[] axes = crs.getAxes();
			if( axes!=null && axes.length>0) {
				// Only the unit of the first axis is reported. When CRSFactory does not know that
				// unit, the UnitName and UnitAbbrev elements are omitted.
				int unitCode = axes[0].getUnitCode();
				Unit unit = CRSFactory.getUnit( unitCode);
				if( unit!=null) {
					XMLDocuments.appendElement( root, "UnitName", unit.getName());
					XMLDocuments.appendElement( root, "UnitAbbrev", unit.getAbbreviation());
				}
			}
		}

		
		return document; 
	}
}
