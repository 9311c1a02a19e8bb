/*
 * Server-side provider that answers catalog requests by dispatching first on the request class and
 * then on the catalog type string. For each catalog request, the resources type goes to
 * genericResources and the assets type to assetResources; in every branch but add-content, any
 * other type falls through to mappingResources. The three handlers and an opened orbit client are
 * created in the constructor. load supplies the container, the declaration, the start properties
 * and the data directory, so directory lookups work only after load. A request of any other class
 * raises a RuntimeException.
 */
package com.torvibex.app.ext.catalog;

import com.torvibex.app.ext.catalog.asset.server.CatalogAssetResources;
import com.torvibex.app.ext.catalog.generic.server.CatalogGenericResources;
import com.torvibex.app.ext.catalog.mapping.server.CatalogMappingResources;
import com.torvibex.app.ext.catalog.model.DeclarationList;
import com.torvibex.app.ext.catalog.request.AddContentReply;
import com.torvibex.app.ext.catalog.request.AddContentRequest;
import com.torvibex.app.ext.catalog.request.GetContentRequest;
import com.torvibex.app.ext.catalog.request.GetContentsRequest;
import com.torvibex.app.ext.catalog.request.GetDeclarationListReply;
import com.torvibex.app.ext.catalog.request.GetDeclarationListRequest;
import com.torvibex.app.ext.catalog.request.GetUnarchivedRequest;
import com.torvibex.app.ext.catalog.request.RemoveContentReply;
import com.torvibex.app.ext.catalog.request.RemoveContentRequest;
import com.torvibex.app.ext.catalog.request.UpdateArchiveReply;
import com.torvibex.app.ext.catalog.request.UpdateArchiveRequest;
import com.torvibex.app.ext.catalog.request.UpdateColorReply;
import com.torvibex.app.ext.catalog.request.UpdateColorRequest;
import com.torvibex.app.ext.catalog.request.UpdateContentReply;
import com.torvibex.app.ext.catalog.request.UpdateContentRequest;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.network.CheckReply;
import com.torvibex.tool.network.CheckRequest;
import com.torvibex.tool.network.I_ServiceContainer;
import com.torvibex.tool.network.I_ServiceProvider;
import com.torvibex.tool.network.ServiceDataPath;
import com.torvibex.tool.network.ServiceDeclaration;

import java.io.File;
import java.util.Properties;

public final class CatalogServer implements I_ServiceProvider{

	/**
	 * Built from the service declaration in load. It gives the root data directory under which
	 * getTypeDirectory creates a sub-directory for each type.
	 */
	private ServiceDataPath dataPath;
	
	private I_ServiceContainer serviceContainer;
	
	private ServiceDeclaration serviceDeclaration;
	
	/**
	 * Start properties of the service declaration, set in load and set back to null in unload.
	 */
	private Properties properties;

	private CatalogGenericResources genericResources;

	private CatalogMappingResources mappingResources;

	private CatalogAssetResources assetResources;

	/**
	 * Opened once in the constructor. It is passed to the handlers for add, update-content,
	 * get-content and get-contents, except the mapping update, which runs without it.
	 */
	private I_OrbitClient orbitClient;

	/**
	 * The handlers receive this server before load sets dataPath, so directory lookups through it
	 * are valid only after load. If open throws, construction fails and no server is created.
	 */
	public CatalogServer() throws Exception{
		mappingResources = new CatalogMappingResources(this);
		genericResources = new CatalogGenericResources(this);
		assetResources = new CatalogAssetResources(this);
		orbitClient = OrbitClientFactory.create();
		orbitClient.open();
	}

	/**
	 * Must run before getServiceDataPath or getTypeDirectory. ServiceDataPath derives the data
	 * directory from the declaration.
	 */
	public final void load(I_ServiceContainer container, ServiceDeclaration serviceDecl) throws Exception {
		serviceContainer = container;
		serviceDeclaration = serviceDecl;
		dataPath = new ServiceDataPath(serviceDecl);
		properties = serviceDecl.getStartProperties();
		Message.print("CatalogServer", "Data directory is " + dataPath.getPath());
	}

	public final File getServiceDataPath() {
		return dataPath.getPath();
	}
	
	/**
	 * Clears the container, the declaration and the properties. dataPath, the handlers and the
	 * orbit client stay as they are.
	 */
	public final void unload() throws Exception {
		serviceContainer = null;
		serviceDeclaration = null;
		properties = null;
	}

	/**
	 * The instanceof tests run in order, and each catalog-type test calls equals on the request's
	 * type. A request whose catalog type is null therefore throws NullPointerException to the
	 * caller.
	 */
	public final Object process(Object request) throws Exception {
		if (request instanceof CheckRequest) {
			return new CheckReply();
		} else if (request instanceof AddContentRequest) {
			AddContentRequest addRequest = (AddContentRequest)request;
			String catalogType = addRequest.getCatalogType();
			Message.print("CatalogServer", "Add content with catalog type '" + catalogType + "'");
			// Add has no mapping branch. For a type other than resources or assets no handler
			// runs, so catalog_uas_mapping, for example, yields AddContentReply(null).
			String internDirName = null;
			if (catalogType.equals(CatalogTypes.CATALOG_TYPE_RESOURCES)) {
				internDirName = genericResources.addContent(orbitClient, addRequest);
			} else if (catalogType.equals(CatalogTypes.CATALOG_TYPE_ASSETS)) {
				internDirName = assetResources.addContent(orbitClient, addRequest);
			}
			return new AddContentReply(internDirName);
		} else if (request instanceof UpdateContentRequest) {
			UpdateContentRequest updateRequest = (UpdateContentRequest)request;
			String catalogType = updateRequest.getCatalogType();
			Message.print("CatalogServer", "Update content with catalog type '" + catalogType + "'");
			if (catalogType.equals(CatalogTypes.CATALOG_TYPE_RESOURCES)) {
				genericResources.updateContent(orbitClient, updateRequest);
			} else if (catalogType.equals(CatalogTypes.CATALOG_TYPE_ASSETS)) {
				assetResources.updateContent(orbitClient, updateRequest);
			} else {
				// Every type other than resources or assets reaches the mapping handler here,
				// including strings that match no constant.
				mappingResources.updateContent(updateRequest);
			}
			return new UpdateContentReply();
		} else if (request instanceof GetContentRequest) {
			GetContentRequest getRequest = (GetContentRequest)request;
			String catalogType = getRequest.getCatalogType();
			Message.print("CatalogServer", "Get content from catalog type '" + catalogType + "'");
			if (catalogType.equals(CatalogTypes.CATALOG_TYPE_RESOURCES)) {
				// The handler's return object is sent back as it is, so its class decides what the
				// client-side cast must expect.
				return genericResources.getContent(orbitClient, getRequest);
			} else if (catalogType.equals(CatalogTypes.CATALOG_TYPE_ASSETS)) {
				return assetResources.getContent(orbitClient, getRequest);
			} else {
				return mappingResources.getContent(orbitClient, getRequest);
			}
		} else if (request instanceof GetContentsRequest) {
			GetContentsRequest getRequest = (GetContentsRequest)request;
			String catalogType = getRequest.getCatalogType();
			Message.print("CatalogServer", "Get contents from catalog type '" + catalogType + "'");
			if (catalogType.equals(CatalogTypes.CATALOG_TYPE_RESOURCES)) {
				// The request's fast flag, set by the client wrapper's fast argument, picks
				// getFastContents over getContents in each of the three handlers.
				if (getRequest.fastMode()) {
					return genericResources.getFastContents(orbitClient, getRequest);
				} else {
					return genericResources.getContents(orbitClient, getRequest);
				}
			} else if (catalogType.equals(CatalogTypes.CATALOG_TYPE_ASSETS)) {
				if (getRequest.fastMode()) {
					return assetResources.getFastContents(orbitClient, getRequest);
				} else {
					return assetResources.getContents(orbitClient, getRequest);
				}
			} else {
				if (getRequest.fastMode()) {
					return mappingResources.getFastContents(orbitClient, getRequest);
				} else {
					return mappingResources.getContents(orbitClient, getRequest);
				}
			}
		} else if (request instanceof UpdateArchiveRequest) {
			UpdateArchiveRequest updateRequest = (UpdateArchiveRequest)request;
			String catalogType = updateRequest.getCatalogType();
			Message.print("CatalogServer", "Update archive with catalog type '" + catalogType + "'");
			if (catalogType.equals(CatalogTypes.CATALOG_TYPE_RESOURCES)) {
				genericResources.updateArchive(updateRequest);
			} else if (catalogType.equals(CatalogTypes.CATALOG_TYPE_ASSETS)) {
				assetResources.updateArchive(updateRequest);
			} else {
				mappingResources.updateArchive(updateRequest);
			}
			return new UpdateArchiveReply();
		} else if (request instanceof UpdateColorRequest) {
			UpdateColorRequest updateRequest = (UpdateColorRequest)request;
			String catalogType = updateRequest.getCatalogType();
			Message.print("CatalogServer", "Update color with catalog type '" + catalogType + "'");
			if (catalogType.equals(CatalogTypes.CATALOG_TYPE_RESOURCES)) {
				genericResources.updateColor(updateRequest);
			} else if (catalogType.equals(CatalogTypes.CATALOG_TYPE_ASSETS)) {
				assetResources.updateColor(updateRequest);
			} else {
				mappingResources.updateColor(updateRequest);
			}
			return new UpdateColorReply();
		} else if (request instanceof RemoveContentRequest) {
			RemoveContentRequest removeRequest = (RemoveContentRequest)request;
			String catalogType = removeRequest.getCatalogType();
			Message.print("CatalogServer", "Remove content with catalog type '" + catalogType + "'");
			// The handler's string is wrapped unchanged and becomes the value that the client's
			// removeContent returns.
			String internDirName;
			if (catalogType.equals(CatalogTypes.CATALOG_TYPE_RESOURCES)) {
				internDirName = genericResources.removeContent(removeRequest);
			} else if (catalogType.equals(CatalogTypes.CATALOG_TYPE_ASSETS)) {
				internDirName = assetResources.removeContent(removeRequest);
			} else {
				internDirName = mappingResources.removeContent(removeRequest);
			}
			return new RemoveContentReply(internDirName);
		} else if (request instanceof GetUnarchivedRequest) {
			GetUnarchivedRequest getRequest = (GetUnarchivedRequest)request;
			String catalogType = getRequest.getCatalogType();
			Message.print("CatalogServer", "Get unarchived list with declarations from catalog type '" + catalogType + "'");
			if (catalogType.equals(CatalogTypes.CATALOG_TYPE_RESOURCES)) {
				return genericResources.getUnarchived(getRequest);
			} else if (catalogType.equals(CatalogTypes.CATALOG_TYPE_ASSETS)) {
				return assetResources.getUnarchived(getRequest);
			} else {
				return mappingResources.getUnarchived(getRequest);
			}
		} else if (request instanceof GetDeclarationListRequest) {
			GetDeclarationListRequest getRequest = (GetDeclarationListRequest)request;
			String catalogType = getRequest.getCatalogType();
			Message.print("CatalogServer", "Get existing declarations from catalog type '" + catalogType + "'");
			// Resources and assets answer with an empty DeclarationList, not null, so a client
			// sees an empty result rather than a failure.
			if (catalogType.equals(CatalogTypes.CATALOG_TYPE_RESOURCES)) {
				/*
				 * No declaration for the generic resources
				 */
				return new GetDeclarationListReply(new DeclarationList());
			} else if (catalogType.equals(CatalogTypes.CATALOG_TYPE_ASSETS)) {
				/*
				 * No declaration for the assets
				 */
				return new GetDeclarationListReply(new DeclarationList());
			} else {
				return mappingResources.getExistingDeclarations(getRequest);
			}
		} else {
			// The request's string form goes into the message. For a null request every instanceof
			// test fails, and the message ends in null.
			throw new RuntimeException("CatalogServer : Cannot handle the given request : " + request);
		}
	}

	/**
	 * Get the service sub-directory with the given type
	 * If this directory doesn't exists, it will be created.
	 * @param type
	 * 		The type of the sub-directory
	 * @return
	 * 		The corresponding sub-directory
	 */
	public final File getTypeDirectory(String type) {
		// Throws on a null dataPath if load has not run. For the type catalog_assets, the result
		// is the catalog_assets folder under the data root.
		File rootDir = getServiceDataPath();
		File subDir = new File(rootDir, type);
		if (!subDir.exists()) {
			// mkdir creates only the last path element, so the root data directory must already
			// exist for this step to create the sub-directory.
			subDir.mkdir();
		}
		return subDir;
	}
}
