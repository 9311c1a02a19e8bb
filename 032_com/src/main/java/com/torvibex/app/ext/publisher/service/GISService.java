/*
 * Serves two publisher HTTP operations, chosen by name in doOperation. FindObjectByAttributeSearch
 * resolves a publication the login can access and its workspace display list, then opens a server
 * context over the listed datasets. It queries every attribute for the given value and returns XML
 * with up to six matches, whose centroid and bounding box are reprojected to a target CRS.
 * ExportOXF takes a posted OXF XML dataset, renames and optionally reprojects it, and writes it in
 * shp, ovf and kml form under a fixed temporary directory. The files are zipped in memory and
 * returned as raw bytes. Exports are serialized on a static lock because each call deletes and
 * recreates that shared directory.
 */
package com.torvibex.app.ext.publisher.service;

import com.torvibex.app.ext.publisher.model.PublicationSetup;
import com.torvibex.app.ext.publisher.publics.I_PublisherService;
import com.torvibex.app.ext.publisher.util.ErrorResponse;
import com.torvibex.app.ext.publisher.util.HTTPUtil;
import com.torvibex.app.ext.publisher.util.RawResponse;
import com.torvibex.app.ext.publisher.util.ServiceUser;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.orbit.core.coordinate.system.Transform;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetGroup;
import com.torvibex.orbit.core.dataset.DataSetLocation;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.ObjectHolder;
import com.torvibex.orbit.core.object.attribute.AttributeRestriction;
import com.torvibex.orbit.core.object.attribute.AttributeRestrictionItem;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.descriptor.ResourceDescriptor;
import com.torvibex.orbit.system.dataset.operation.ChangeDataSetOperation;
import com.torvibex.orbit.system.dataset.operation.CopyDataSetOperation;
import com.torvibex.orbit.system.dataset.operation.FindObjectsOperation;
import com.torvibex.orbit.system.dataset.operation.FindObjectsResult;
import com.torvibex.orbit.system.dataset.operation.change.DataSetChange;
import com.torvibex.orbit.system.dataset.operation.change.DataSetChangeList;
import com.torvibex.orbit.system.dataset.operation.change.TransformDataSet;
import com.torvibex.orbitx.server.publics.IOrbitServer;
import com.torvibex.plugin.wsc.util.CRSUtil;
import com.torvibex.services.login.publics.Login;
import com.torvibex.services.workspace.model.DisplayList;
import com.torvibex.services.workspace.model.DisplayListItem;
import com.torvibex.services.workspace.model.Workspace;
import com.torvibex.services.workspace.publics.IWorkspaceService;
import com.torvibex.tool.Files;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.generic.Pair;
import com.torvibex.tool.http.query.HTTPQuery;
import com.torvibex.tool.http.query.ParameterDefinition;
import com.torvibex.tool.http.streams.RequestHeaderReader;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.network.I_ServiceContainer;
import com.torvibex.tool.pattern.Pattern;
import com.torvibex.tool.setting.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class GISService extends AbstractService {

	/**
	 * Parameter Publication Name.
	 */

	private static final ParameterDefinition publicationNameParameter = new ParameterDefinition("PublicationName", false, "");
	/**
	 * Parameter AttributeValue.
	 */
	private static final ParameterDefinition attributeValueParameter = new ParameterDefinition("AttributeValue", false, "");
	/**
	 * Parameter TargetCRS.
	 */
	private  static final ParameterDefinition targetCrsParameter = new ParameterDefinition("TargetCRS", false, "");
	/**
	 * Parameter DataSetMask.
	 */
	private static final ParameterDefinition dataSetMaskParameter = new ParameterDefinition("DataSetMask", false, null);
	/**
	 * Parameter DataSetName.
	 */
	private static final ParameterDefinition dataSetNameParameter = new ParameterDefinition("DataSetName", false, "");
	/**
	 * Parameter CRS.
	 */
	private static final ParameterDefinition crsParameter = new ParameterDefinition("CRS", false, "");

	public GISService(I_ServiceContainer container,
			I_PublisherService gos) throws Exception {
		super("Publisher", container);
	}

	@Override
	public String getName() {
		return "GISService";
	}

	@SuppressWarnings("unchecked")
	private Object searchByAttribute(Login login, HTTPQuery query) throws Exception {
		String value = query.getParameterValue(attributeValueParameter);

		if (value.length()==0){
			return new ErrorResponse(400,"missing_parameter","Missing parameter value '"+ attributeValueParameter.getName() + "'");
		}

		Message.print("GISService", "Searching for '"+value+"'");

		String publicationName = query.getParameterValue(publicationNameParameter);

		if (publicationName.length()==0){
			return new ErrorResponse(400,"missing_parameter","Missing parameter value '"+ publicationNameParameter.getName() + "'");
		}

		String targetCRS = query.getParameterValue(targetCrsParameter);

		// Only publications accessible to this login are searched, with an exact, case-sensitive
		// name match; any other name gets 404.
		List<PublicationSetup> accesibles = getPublisherService().listAccessiblePublications(login);
		Iterator<PublicationSetup> it = accesibles.iterator();
		PublicationSetup publication = null;

		while(it.hasNext()){
			PublicationSetup current = it.next();
			if (current.name.equals(publicationName)){
				Message.print("GISService", "Publication context is '"+current.name+"'");
				publication = current;
				break;
			}
		}

		if (publication == null){
			return new ErrorResponse(404,"not_found","Publication '"+publicationName+"' not found.");
		}

		IOrbitServer server = null;
		DataSetGroup group = null;

		// A missing service is thrown rather than returned as an ErrorResponse, and this happens
		// before the try, so no context is open yet.
		IWorkspaceService workspaceService = (IWorkspaceService) getServiceContainer().find("WorkspaceService");
		if (workspaceService==null){
			throw new RuntimeException("GISService : Unable to find the EOS service 'WorkspaceService'");
		}

		server = (IOrbitServer) getServiceContainer().find("OrbitServer");
		if (server==null){
			throw new RuntimeException("GISService : Unable to find the EOS service '"+"OrbitServer"+"'");
		}

		Document document = XMLDocuments.newDocument();

		try {

			String workspace = publication.getWorkspaceName();
			Workspace ws = workspaceService.findWorkspace(workspace);

			DisplayList dl = null;

			// An unknown workspace leaves dl null, which becomes a 404 below, after the CRS has
			// been resolved.
			if(ws != null){
				for(DisplayList current : ws.getDisplays()){
					if(current.getName().equals(publication.getDataSetListName())){
						dl = current;
						break;
					}
				}
			}

			// The CRS fallback order is the TargetCRS parameter, then the publication CRS, then
			// the workspace CRS; with an empty parameter, a publication without a CRS and a
			// workspace CRS set, the workspace CRS is used.
			if (targetCRS.length()==0){
				String publicationCRS = publication.publicationCRS;
				targetCRS = CRSUtil.parseOrbitCRS(publicationCRS);
			}

			if(((targetCRS == null) || (targetCRS.length()==0)) && (ws!=null)){
				targetCRS = ws.getCRS();
			}

			if ((targetCRS ==null)||(targetCRS.length()==0)){
				return new ErrorResponse(400, "invalid_parameter",
						"Failed to detect target crs (no crs specified + publication has no crs + workspace has no crs).");
			}

			Message.print("GISService", "Target CRS is " + CRS.encodeCRSCode(targetCRS));
			
			// Without a DataSetMask every display list item is searched; otherwise only items
			// whose dataset name appears exactly among the mask values.
			String[] masks = query.getParameterValues(dataSetMaskParameter);
			List<String> dataSetNames = new ArrayList<String>();
			if (dl == null){
				return new ErrorResponse(404,"not_found","Display list of publication '"+publicationName+"' not found.");
			}
			
			for (DisplayListItem item : dl.getItemList()) {
				if(masks == null || Strings.indexOf(masks, item.getDataSetName()) != -1)
					dataSetNames.add(item.getDataSetName());
			}

			Message.print("GISService", "Searching in "+dataSetNames.size()+" datasets : "+Arrays.toString(dataSetNames.toArray()));
			// The context opened here is closed in the finally block whatever path returns.
			group = server.openContext(login.getLoginId(), dataSetNames.toArray(new String[0]), false, "Publisher GIS Service");
			List<ObjectHolder> results = new ArrayList<ObjectHolder>();

			for (String dataSetName : dataSetNames) {

				DataSet dataSet = group.findDataSet(dataSetName);

				// Matches from a dataset without a CRS could not be reprojected later, so such
				// datasets are not searched.
				if(dataSet.getDataSetDescription().getCRS() == null){
					Message.printWarning("GISService", "Skipping dataset '" + dataSet.getDataSetName() + "' because it has no CRS.");
					continue;
				}

				// Runs one FindObjects query per attribute of every attribute set of every model,
				// treating the value as a pattern when it contains wildcards.
				for (ModelDefinition model : dataSet.getModelDefinitions()) {
					for (int i = 0; i < model.getAttributeSetCount(); i++) {
						AttributeSetDefinition set = model.getAttributeSet(i);

						for (int j = 0; j < set.size(); j++) {
							AttributeDefinition attribute = set.get(j);

							AttributeRestriction restriction = new AttributeRestriction(model.getId());
							restriction.add(new AttributeRestrictionItem(set.getName(),attribute.getName(), new String[]{value}, Pattern.hasWildcards(value)));
							FindObjectsOperation op = new FindObjectsOperation(dataSetName, restriction);

							FindObjectsResult operationResult = (FindObjectsResult) group.runOperation(op);

							if (operationResult.getObjects().length > 0){
								for (ObjectHolder holder : operationResult.getObjects()) {

									// The size check comes before each add, so collecting stops at
									// six: with five collected one more is added, then 6 > 5
									// breaks this loop and each enclosing loop in turn.
									if (results.size()>5){
										break;
									}

									results.add(holder);
								}
							}

						}

						if (results.size()>5){
							break;
						}

					}

					if (results.size()>5){
						break;
					}

				}

				if (results.size()>5){
					break;
				}
			}

			Element root = XMLDocuments.appendElement(document, "Results", null);

			// Each match's source CRS comes from its own dataset; matches that cannot be
			// transformed are logged and left out, so there may be fewer Result elements than
			// matches.
			for (ObjectHolder holder : results) {
				String from = group.findDataSet(holder.getDataSetName()).getDataSetDescription().getCRS();
				if(from == null || targetCRS == null || ! Transform.canTransform(from, targetCRS)){
					Message.printError("GISService", "Problem converting from CRS '" + from + "' to '"+targetCRS+"'");
					continue;
				}
				Element element = XMLDocuments.appendElement(root, "Result", null);
				CRSTransform transform = new CRSTransform(from, targetCRS);

				XMLDocuments.appendElement(element, "DataSetName",holder.getDataSetName());
				XMLDocuments.appendElement(element, "ModelId",holder.getModelId()+"");
				XMLDocuments.appendElement(element, "ObjectID",holder.getObjectId()+"");
				XMLDocuments.appendElement(element, "CRS",CRS.encodeCRSCode(targetCRS));

				// The centroid and bounding box are copied so that the in-place transform leaves
				// the found object unchanged.
				Coordinate coordinate = holder.getObject().getSpatialObject().getCentroid().copy();
				transform.transformTo(coordinate, coordinate);

				Element position = XMLDocuments.appendElement(element, "Position", null);
				XMLDocuments.appendElement(position, "X", coordinate.getX()+"");
				XMLDocuments.appendElement(position, "Y", coordinate.getY()+"" );

				SpatialBounds box = holder.getObject().getSpatialObject().getBoundingBox().copy();
				box.transform(transform, false);

				Element boundingBox = XMLDocuments.appendElement(element, "BoundingBox", null);
				XMLDocuments.appendElement(boundingBox, "MinX", box.getMinX()+"" );
				XMLDocuments.appendElement(boundingBox, "MinY", box.getMinY()+"" );
				XMLDocuments.appendElement(boundingBox, "MaxX", box.getMaxX()+"" );
				XMLDocuments.appendElement(boundingBox, "MaxY", box.getMaxY()+"" );
			}

			return document;

		} catch(Exception ex){
			// Any failure inside the search is reported as a 500 ErrorResponse instead of
			// propagating.
			Message.printError("GISService", ex, "Exception occurred while searching datasets of publication '"+publication.getName()+"'.");
			return new ErrorResponse(500,"exception","Problem occurred while searching datasets of publication '"+publication.getName()+"'.");
		} finally {
			// Errors while closing are only logged, so the value already chosen for return is
			// kept.
			try {
				if (server != null) {
					server.closeContext(login.getLoginId(), group);
				}
			} catch (Exception e) {
				Message.printError("GISService", e, "Error closing EOS context.");
			}

		}
	}
	
	//synchronize on this lock
	private static Object exportLock = new Object();

	/**
	 * Returns a RawResponse holding a zip with shp/, ovf/ and kml/ entries, or an ErrorResponse;
	 * the request body must be the OXF XML, read using Content-Length.
	 */
	private Object exportOxf(RequestHeaderReader reader, HTTPQuery query, InputStream stream) throws Exception {

		String dataSetName = query.getParameterValue(dataSetNameParameter);

		// The dataset name becomes part of output file names, so empty names and names containing
		// ".." are both rejected.
		if (dataSetName.length() == 0 || dataSetName.contains("..")) {
			return new ErrorResponse(400, "missing_parameter", "Missing parameter value '" + dataSetNameParameter.getName() + "'");
		}

		final String crs = CRSUtil.parseOrbitCRS(query.getParameterValue(crsParameter));

		if (crs.length() == 0) {
			return new ErrorResponse(400, "missing_parameter", "Missing parameter value '" + crsParameter.getName() + "'");
		}

		// Both CRS values are required after parsing; the posted data is assumed to be in CRS and
		// is converted to TargetCRS.
		final String targetCRS = CRSUtil.parseOrbitCRS(query.getParameterValue(targetCrsParameter));

		if (targetCRS.length() == 0) {
			return new ErrorResponse(400, "missing_parameter", "Missing parameter value '" + targetCrsParameter.getName() + "'");
		}

		int length = Numbers.getInteger(reader.getFieldValue("Content-Length"), 0);
		
		if (length == 0) {
			return new ErrorResponse(400, "missing_parameter", "Missing parameter value 'Content-Length'");
		}
		
		final String[] formats = new String[] { "shp", "ovf", "kml" };
		// The export directory has a fixed path that every call wipes and refills, so overlapping
		// exports would destroy each other's files; the lock is static so it covers all instances.
		synchronized(exportLock){

		final File exportDirectory = new File(Settings.replaceMetaMappings("<TEMPDIR>/OrbitPublisherExportOXF"));
		final I_OrbitClient client = OrbitClientFactory.create();

		try {

			File oxfFile = new File(exportDirectory, "_file.oxf");
			List<Pair<String, File>> files = new ArrayList<Pair<String, File>>();
			
			// Leftovers from an earlier run are removed before the directory is recreated.
			if(exportDirectory.exists()){
				Files.deleteFile(exportDirectory, true);	
			}
			
			exportDirectory.mkdir();

			client.open();

			// The posted XML is saved as _file.oxf so the client can open it as a dataset file.
			Document oxf = HTTPUtil.getPostedXMLDocument(stream, length);
			XMLDocuments.writeDocument(oxf, oxfFile.getPath(), true);
			I_DataSet dataSet = client.openDataSet(oxfFile.getPath());

			// Update dataset name
			DataSetDescription description = dataSet.getDataSetDescription().copy();
			// The target CRS is recorded in the copied description first; when the codes differ,
			// the coordinates themselves are then moved from CRS to TargetCRS.
			description.setUserName(dataSetName);
			description.setCRS(targetCRS);
			dataSet.setDataSetDescription(description);
			
			// Compares the parsed codes as strings, so equal codes skip the transform entirely.
			if (!crs.equals(targetCRS)) {
				DataSetChangeList list = DataSetChangeList.fromArray(new DataSetChange[] { new TransformDataSet(new CRSTransform(crs, targetCRS)) });
				dataSet.runOperation(new ChangeDataSetOperation(dataSet.getDataSetName(), list, true));
			}

			// Each format gets its own subdirectory; a new dataset is opened at <name>.<format>
			// there, the source is copied into it, and it is closed before its files are listed.
			for (String output : formats) {

				File dir = new File(exportDirectory, output);
				dir.mkdir();

				File outputFile = new File(dir, Files.replaceExtension(dataSetName, output));
				File desc = new File(dir, Files.replaceExtension(dataSetName, "ord"));

				I_DataSet newDataSet;
				Message.print("GISService", "Opening dataset '" + outputFile.getPath() + "'");
				newDataSet = client.openDataSet(outputFile.getPath(),new DataSetLocation("LOCAL", dir.getPath(), dir.getName()), null, null, null);

				Message.print("GISService", "Saving dataset '" + outputFile.getPath() + "'");
				newDataSet.runOperation(new CopyDataSetOperation(dataSet.getDataSetName(), newDataSet.getDataSetName()));
				newDataSet.close();

				// A .ord resource descriptor is written beside the shp and ovf outputs but not
				// beside kml.
				if (!output.equalsIgnoreCase("kml")) {
					Message.print("GISService", "Saving resource descriptor '" + desc.getPath() + "'");
					ResourceDescriptor.writeFile(desc.getPath(), description, dataSet.getModelDefinitions());
				}

				// Every file in the subdirectory, descriptor included, is paired with the
				// subdirectory name; for a dataset named roads this gives an entry like
				// shp/roads.shp.
				for (File f : dir.listFiles()) {
					files.add(new Pair<String, File>(dir.getName(), f));
				}

			}

			// _file.oxf sits in the export root, not in a format subdirectory, so it is never
			// among the zipped files.
			dataSet.close();
			oxfFile.delete();

			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// The whole archive is built in memory and returned as one byte array.
			ZipOutputStream zip = new ZipOutputStream(bytes);

			for (Pair<String, File> entry : files) {
				addZipEntry(zip, entry.getElement0(), entry.getElement1());
			}

			zip.close();

			return new RawResponse("application/octet-stream", bytes.toByteArray());

		} catch (Exception e) {
			Message.printError("GISService", e, "Error exporting OXF data.");
			return new ErrorResponse(500, "exception", "Error exporting OXF data.");
		} finally {
			// Runs on success and on error alike, still inside the lock, so the next export starts
			// from a directory that is gone.
			Files.deleteFile(exportDirectory, true);
			client.close();
		}
		
		}
	}
	
	/**
	 * Names the entry directory/filename, or just the file name when directory is null, and copies
	 * the file in 1024-byte chunks until read returns 0 or less.
	 */
	private static void addZipEntry(ZipOutputStream zip, String directory, File file) throws Exception {

		InputStream stream = FileSystem.openInputStream(file.getPath());

		if (directory != null) {
			zip.putNextEntry(new ZipEntry(directory + "/" + file.getName()));
		} else {
			zip.putNextEntry(new ZipEntry(file.getName()));
		}

		byte[] bytes = new byte[1024];
		int length = 0;

		while ((length = stream.read(bytes)) > 0) {
			zip.write(bytes, 0, length);
		}

		stream.close();

	}

	@Override
	public boolean isRequestRequiresLicense(String remoteName) {
		return false;
	}

	@Override
	protected Object doOperation(String opName, Login login, ServiceUser user,
			RequestHeaderReader reader, HTTPQuery query, InputStream stream)
					throws Exception {
		Message.print("GISService","Running request '"+opName+"'");

		if (opName.equalsIgnoreCase("FindObjectByAttributeSearch")){
			return searchByAttribute(login, query);
		} else if (opName.equalsIgnoreCase("ExportOXF")){
			return exportOxf(reader, query, stream);
		}

		return null;
	}
}
