/*
 * Routes catalog requests from the service container to one of two handlers, chosen by the
 * request's catalog type: CatalogResources for CATALOG_TYPE_RESOURCES and CatalogMapping for every
 * other type. The result is either the handler's own return value or a reply object built here.
 * The constructor opens an Orbit client, and process passes it to the handler calls that need it.
 * load stores the container, declaration, data path and start properties, and reopens the client
 * if unload closed it. Expected order is construct, load, any number of process calls, then
 * unload, with load allowed again afterwards.
 */
package com.torvibex.app.ext.catalog2;

import com.torvibex.app.ext.catalog2.mapping.server.CatalogMapping;
import com.torvibex.app.ext.catalog2.model.DeclarationList;
import com.torvibex.app.ext.catalog2.request.AddContentReply;
import com.torvibex.app.ext.catalog2.request.AddContentRequest;
import com.torvibex.app.ext.catalog2.request.GetContentRequest;
import com.torvibex.app.ext.catalog2.request.GetContentsRequest;
import com.torvibex.app.ext.catalog2.request.GetDeclarationListReply;
import com.torvibex.app.ext.catalog2.request.GetDeclarationListRequest;
import com.torvibex.app.ext.catalog2.request.GetUnarchivedRequest;
import com.torvibex.app.ext.catalog2.request.RemoveContentReply;
import com.torvibex.app.ext.catalog2.request.RemoveContentRequest;
import com.torvibex.app.ext.catalog2.request.UpdateArchiveReply;
import com.torvibex.app.ext.catalog2.request.UpdateArchiveRequest;
import com.torvibex.app.ext.catalog2.request.UpdateColorReply;
import com.torvibex.app.ext.catalog2.request.UpdateColorRequest;
import com.torvibex.app.ext.catalog2.request.UpdateContentReply;
import com.torvibex.app.ext.catalog2.request.UpdateContentRequest;
import com.torvibex.app.ext.catalog2.resources.server.CatalogResources;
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

public final class CatalogServer implements I_ServiceProvider
{
	/**
	 * Handles every catalog type except CATALOG_TYPE_RESOURCES; it receives this server in its
	 * constructor.
	 */
	private CatalogMapping mapping;
	/**
	 * Handles CATALOG_TYPE_RESOURCES requests; it also receives this server in its constructor.
	 */
	private CatalogResources resources;
	
	/**
	 * Shared by the handler calls in process; it is null from unload until the next load, so
	 * requests that pass it during that gap pass null.
	 */
	private I_OrbitClient orbitClient;
	private I_ServiceContainer container;
	private ServiceDeclaration declaration;
	/**
	 * Set only by load and never cleared by unload, so getServiceDataPath works after unload but
	 * throws NullPointerException before the first load.
	 */
	private ServiceDataPath dataPath;
	private Properties properties;

	/**
	 * Any exception from creating or opening the Orbit client propagates, so no server is built
	 * without an open client.
	 */
	public CatalogServer() throws Exception
	{
		mapping = new CatalogMapping(this);
		resources = new CatalogResources(this);
		
		// open the Orbit Client
		orbitClient = OrbitClientFactory.create();
		orbitClient.open();
	}

	// ***************************************************
	// I_ServiceProvider members
	// ***************************************************
	
	@Override
	public final void load(I_ServiceContainer container, ServiceDeclaration declaration) throws Exception
	{
		this.container = container;
		this.declaration = declaration;
		// The data path is derived from the declaration, so it must be built after the declaration
		// is stored.
		this.dataPath = new ServiceDataPath(declaration);
		this.properties = declaration.getStartProperties();

		// reopen the Orbit Client if an earlier unload closed it
		if(orbitClient == null)
		{
			orbitClient = OrbitClientFactory.create();
			orbitClient.open();
		}

		Message.print("CatalogServer", "Data directory is " + dataPath.getPath());
	}

	@Override
	public final void unload() throws Exception 
	{
		// dataPath is kept here, which keeps getServiceDataPath usable after unload.
		container = null;
		declaration = null;
		properties = null;

		if(orbitClient != null)
		{
			// The field is nulled after closing so that a later load knows to create and open a
			// fresh client.
			orbitClient.close();
			orbitClient = null;
		}
	}

	public final File getServiceDataPath()
	{
		return dataPath.getPath();
	}

	@Override
	public final Object process(Object request) throws Exception
	{
		// Dispatch is by the runtime class of the request; a null request matches no instanceof
		// test and ends in the RuntimeException at the bottom.
		Object result;
		
		if(request instanceof CheckRequest)
		{
			result = new CheckReply();
		}
		else if(request instanceof AddContentRequest)
		{
			AddContentRequest addContentRequest = (AddContentRequest)request;
			String catalogType = addContentRequest.getCatalogType();
			Message.print("CatalogServer", "Add content with catalog type '" + catalogType + "'");
			
			String documentName = null;
			
			// Every branch calls equals on the catalog type, so a request with a null type throws
			// NullPointerException before any handler runs.
			if(catalogType.equals(CatalogTypes.CATALOG_TYPE_RESOURCES))
				documentName = resources.addContentResource(orbitClient, addContentRequest);
			
			// Only the resources handler adds content; for any other type, e.g.
			// CATALOG_TYPE_UAS_MAPPING, nothing is added and the reply carries a null document
			// name.
			result = new AddContentReply(documentName);
		}
		else if(request instanceof UpdateContentRequest)
		{
			UpdateContentRequest updateContentRequest = (UpdateContentRequest)request;
			String catalogType = updateContentRequest.getCatalogType();
			Message.print("CatalogServer", "Update content with catalog type '" + catalogType + "'");

			// The Orbit client is passed only to the resources handler; the mapping update gets
			// just the request.
			if(catalogType.equals(CatalogTypes.CATALOG_TYPE_RESOURCES))
				resources.updateContentResource(orbitClient, updateContentRequest);
			else
				mapping.updateContentMapping(updateContentRequest);
			
			result = new UpdateContentReply();
		}
		else if(request instanceof GetContentRequest)
		{
			GetContentRequest getContentRequest = (GetContentRequest)request;
			String catalogType = getContentRequest.getCatalogType();
			Message.print("CatalogServer", "Get content from catalog type '" + catalogType + "'");

			// The handler's return value is sent back as is; no reply wrapper is built here.
			if(catalogType.equals(CatalogTypes.CATALOG_TYPE_RESOURCES))
				result = resources.getContentResource(orbitClient, getContentRequest);
			else
				result = mapping.getContentMapping(orbitClient, getContentRequest);
		}
		else if(request instanceof GetContentsRequest)
		{
			GetContentsRequest getContentsRequest = (GetContentsRequest)request;
			String catalogType = getContentsRequest.getCatalogType();
			Message.print("CatalogServer", "Get contents from catalog type '" + catalogType + "'");

			if(catalogType.equals(CatalogTypes.CATALOG_TYPE_RESOURCES))
			{
				// fastMode picks the fast variant in both handlers; the result again goes back
				// unwrapped.
				if(getContentsRequest.fastMode())
					result = resources.getFastContentsResource(orbitClient, getContentsRequest);
				else
					result = resources.getContentsResource(orbitClient, getContentsRequest);
			}
			else
			{
				if(getContentsRequest.fastMode())
					result = mapping.getFastContentsMapping(orbitClient, getContentsRequest);
				else
					result = mapping.getContentsMapping(orbitClient, getContentsRequest);
			}
		}
		else if(request instanceof UpdateArchiveRequest)
		{
			UpdateArchiveRequest updateArchiveRequest = (UpdateArchiveRequest)request;
			String catalogType = updateArchiveRequest.getCatalogType();
			Message.print("CatalogServer", "Update archive with catalog type '" + catalogType + "'");

			// Archive and colour updates receive no Orbit client, whichever handler runs.
			if(catalogType.equals(CatalogTypes.CATALOG_TYPE_RESOURCES))
				resources.updateArchiveResource(updateArchiveRequest);
			else
				mapping.updateArchiveMapping(updateArchiveRequest);
			
			result = new UpdateArchiveReply();
		}
		else if(request instanceof UpdateColorRequest)
		{
			UpdateColorRequest updateColorRequest = (UpdateColorRequest)request;
			String catalogType = updateColorRequest.getCatalogType();
			Message.print("CatalogServer", "Update color with catalog type '" + catalogType + "'");

			if(catalogType.equals(CatalogTypes.CATALOG_TYPE_RESOURCES))
				resources.updateColorResource(updateColorRequest);
			else
				mapping.updateColorMapping(updateColorRequest);
			
			result = new UpdateColorReply();
		}
		else if(request instanceof RemoveContentRequest)
		{
			RemoveContentRequest removeContentRequest = (RemoveContentRequest)request;
			String catalogType = removeContentRequest.getCatalogType();
			Message.print("CatalogServer", "Remove content with catalog type '" + catalogType + "'");

			String documentName;
			// Both handlers return the name of the removed document, which goes into the reply.
			if(catalogType.equals(CatalogTypes.CATALOG_TYPE_RESOURCES))
				documentName = resources.removeContentResource(removeContentRequest);
			else
				documentName = mapping.removeContentMapping(removeContentRequest);
			
			result = new RemoveContentReply(documentName);
		}
		else if(request instanceof GetUnarchivedRequest)
		{
			GetUnarchivedRequest getUnarchivedRequest = (GetUnarchivedRequest)request;
			String catalogType = getUnarchivedRequest.getCatalogType();
			Message.print("CatalogServer", "Get unarchived list with declarations from catalog type '" + catalogType + "'");

			if(catalogType.equals(CatalogTypes.CATALOG_TYPE_RESOURCES))
				result = resources.getUnarchivedResources(getUnarchivedRequest);
			else
				result = mapping.getUnarchivedMapping(getUnarchivedRequest);
		}
		else if(request instanceof GetDeclarationListRequest)
		{
			GetDeclarationListRequest getDeclarationListRequest = (GetDeclarationListRequest)request;
			String catalogType = getDeclarationListRequest.getCatalogType();
			Message.print("CatalogServer", "Get existing declarations from catalog type '" + catalogType + "'");

			// The resources type has no declarations, so it gets an empty list without consulting
			// the resources handler.
			if(catalogType.equals(CatalogTypes.CATALOG_TYPE_RESOURCES))
				result = new GetDeclarationListReply(new DeclarationList());
			else
				result = mapping.getExistingDeclarationsMapping(getDeclarationListRequest);
		}
		else
			throw new RuntimeException("CatalogServer : Cannot handle the given request : " + request);
		
		return result;
	}
}
