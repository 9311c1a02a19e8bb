/*
 * Client-side wrappers that send catalog requests through an I_Service and unpack the replies.
 * Each method builds one request object from its arguments, passes it to service.process, casts
 * the result to the expected reply type, and returns a field of it, the reply itself or nothing. A
 * null service returns at once, before any request is built. Exceptions are logged through Message
 * and turned into a null or fallback return instead of being thrown, so callers must check what
 * comes back.
 */
package com.torvibex.app.ext.catalog;

import com.torvibex.app.ext.catalog.model.DeclarationList;
import com.torvibex.app.ext.catalog.request.AddContentReply;
import com.torvibex.app.ext.catalog.request.AddContentRequest;
import com.torvibex.app.ext.catalog.request.GetContentReply;
import com.torvibex.app.ext.catalog.request.GetContentRequest;
import com.torvibex.app.ext.catalog.request.GetContentsReply;
import com.torvibex.app.ext.catalog.request.GetContentsRequest;
import com.torvibex.app.ext.catalog.request.GetDeclarationListReply;
import com.torvibex.app.ext.catalog.request.GetDeclarationListRequest;
import com.torvibex.app.ext.catalog.request.GetUnarchivedReply;
import com.torvibex.app.ext.catalog.request.GetUnarchivedRequest;
import com.torvibex.app.ext.catalog.request.RemoveContentReply;
import com.torvibex.app.ext.catalog.request.RemoveContentRequest;
import com.torvibex.app.ext.catalog.request.UpdateArchiveReply;
import com.torvibex.app.ext.catalog.request.UpdateArchiveRequest;
import com.torvibex.app.ext.catalog.request.UpdateColorReply;
import com.torvibex.app.ext.catalog.request.UpdateColorRequest;
import com.torvibex.app.ext.catalog.request.UpdateContentReply;
import com.torvibex.app.ext.catalog.request.UpdateContentRequest;
import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.network.I_Service;

/**
 * Static-only holder; the private constructor prevents instances.
 */
public final class CatalogRequests {

	private CatalogRequests() {}

	/**
	 * Asks the server to create a content entry and returns the intern directory name the reply
	 * carries. It returns null when the service is missing, when the reply is null, or when
	 * process throws. A reply of another class fails the cast and also lands in the catch.
	 */
	public static String addContent(I_Service service,
			String loginIdentifier,
			String type, String internDirName, String title) {
		if (service == null) {
			return null;
		}
		try {
			AddContentReply reply = (AddContentReply) service
			.process(new AddContentRequest(loginIdentifier, type, internDirName, title));
		if (reply == null) {
			Message.printError("CatalogRequests", "Errow while add content");
			return null;
		}
		String declaration = reply.getAddedInternDirName();
		Message.print("CatalogRequests", "Added intern dir-name : " + declaration);
		return declaration;
		} catch (Exception e) {
			Message.printError("CatalogRequests", e, "Error while add content");
			return null;
		}
	}
	
	/**
	 * The reply carries nothing read here, so only a null reply or an exception is logged, and the
	 * caller is told of neither.
	 */
	public static void updateContent(I_Service service,
			String loginIdentifier,
			String type, ProjectDeclaration projectDecl, String content) {
		if (service == null) {
			return;
		}
		try {
			UpdateContentReply reply = (UpdateContentReply) service
			.process(new UpdateContentRequest(loginIdentifier, type, projectDecl, content));
		if (reply == null) {
			Message.printError("CatalogRequests", "Errow while update content");
		}
		} catch (Exception e) {
			Message.printError("CatalogRequests", e, "Error while update content");
		}
	}

	/**
	 * Follows the same pattern as updateContent, sending the archive flag together with the
	 * declaration and the intern directory name.
	 */
	public static void updateArchive(I_Service service,
			String loginIdentifier,
			String type, ProjectDeclaration projectDecl, boolean archive, String internDirName) {
		if (service == null) {
			return;
		}
		try {
			UpdateArchiveReply reply = (UpdateArchiveReply) service
			.process(new UpdateArchiveRequest(loginIdentifier, type, projectDecl, archive, internDirName));
		if (reply == null) {
			Message.printError("CatalogRequests", "Errow while update archive");
		}
		} catch (Exception e) {
			Message.printError("CatalogRequests", e, "Error while update archive");
		}
	}
	
	/**
	 * Follows the same pattern as updateContent, sending the color string together with the
	 * declaration and the intern directory name.
	 */
	public static void updateColor(I_Service service,
			String loginIdentifier,
			String type, ProjectDeclaration projectDecl, String color, String internDirName) {
		if (service == null) {
			return;
		}
		try {
			UpdateColorReply reply = (UpdateColorReply) service
			.process(new UpdateColorRequest(loginIdentifier, type, projectDecl, color, internDirName));
		if (reply == null) {
			Message.printError("CatalogRequests", "Errow while update color");
		}
		} catch (Exception e) {
			Message.printError("CatalogRequests", e, "Error while update color");
		}
	}

	/**
	 * Returns the value from the RemoveContentReply as it comes. It returns null for a missing
	 * service, a null reply or any exception.
	 */
	public static String removeContent(I_Service service,
			String loginIdentifier, String type, ProjectDeclaration projectDecl, String internDirName) {
		if (service == null) {
			return null;
		}
		try {
			// projectDecl.getName() is evaluated inside the try, so a null declaration ends in the
			// catch and returns null before any request is sent.
			Message.print("CatalogRequests", "Remove content for catalog-type '" 
					+ type + "' and declaration '" + projectDecl.getName() + "'");
			RemoveContentReply reply = (RemoveContentReply) service
			.process(new RemoveContentRequest(loginIdentifier, type, projectDecl, internDirName));
		if (reply == null) {
			Message.printError("CatalogRequests", "Errow while remove content");
			return null;
		}
		String intermDirName = reply.getValue();
		Message.print("CatalogRequests", "Value : " + intermDirName);
		return intermDirName;
		} catch (Exception e) {
			Message.printError("CatalogRequests", e, "Error while remove content");
			return null;
		}
	}

	/**
	 * Returns the raw reply, which stays null if process throws. Unlike addContent and
	 * removeContent, a null reply is passed straight through without being logged.
	 */
	public static GetContentsReply getContents(I_Service service,
			String loginIdentifier, String type, ProjectDeclaration[] opened, boolean fast) {
		if (service == null) {
			return null;
		}
		GetContentsReply reply = null;
		try {
			// An empty DeclarationList stands in when opened is null, so the request always
			// carries a list object.
			DeclarationList declarationList = new DeclarationList();
			if (opened != null) {
				declarationList = new DeclarationList(opened);
			}
			reply = (GetContentsReply) service.process(
						new GetContentsRequest(loginIdentifier, type, declarationList, fast));
		} catch (Exception e) {
			Message.printError("CatalogRequests", e, "Error while get contents");
		}
		return reply;
	}
	
	/**
	 * Returns null both for a missing service and for a failed call, so the caller cannot tell the
	 * two apart.
	 */
	public static GetContentReply getContent(I_Service service,
			String loginIdentifier, String type, ProjectDeclaration declaration,
			String internDirName) {
		if (service == null) {
			return null;
		}
		GetContentReply reply = null;
		try {
			reply = (GetContentReply) service.process(
						new GetContentRequest(loginIdentifier, type, declaration, internDirName));
		} catch (Exception e) {
			Message.printError("CatalogRequests", e, "Error while get content");
		}
		return reply;
	}
	
	/**
	 * defaultValue has two roles. It is sent as the request's declaration list, and it is returned
	 * unchanged whenever no answer is obtained (no service, null reply or exception).
	 */
	public static ProjectDeclaration[] getUnarchivedList(I_Service service,
			String loginIdentifier, String catalogType, ProjectDeclaration[] defaultValue) {
		if (service == null) {
			return defaultValue;
		}
		try {
			Message.print("CatalogRequests", "Get unarchived list for catalog-type '" + catalogType + "'");
			DeclarationList declarationList;
			if (defaultValue == null) {
				declarationList = new DeclarationList();
			} else {
				declarationList = new DeclarationList(defaultValue);
			}
			GetUnarchivedReply reply = (GetUnarchivedReply) service
			.process(new GetUnarchivedRequest(loginIdentifier, catalogType, declarationList));
		if (reply == null) {
			return defaultValue;
		}
		// A null list or null declarations inside the reply would throw here, and the catch then
		// returns defaultValue.
		return reply.getDeclarationList().getDeclarations();
		} catch (Exception e) {
			Message.printError("CatalogRequests", e, "Error while get unarchived list");
			return defaultValue;
		}
	}
	
	/**
	 * Null means no service, no reply or a failure. On the server side the resources and assets
	 * types answer with an empty list.
	 */
	public static ProjectDeclaration[] getExistingDeclarations(I_Service service,
			String loginIdentifier, String catalogType) {
		if (service == null) {
			return null;
		}
		try {
			Message.print("CatalogRequests", "Get existing declarations for catalog-type '" + catalogType + "'");
			GetDeclarationListReply reply = (GetDeclarationListReply) service
			.process(new GetDeclarationListRequest(loginIdentifier, catalogType));
			if (reply == null) {
				return null;
			}
			return reply.getDeclarationList().getDeclarations();
		} catch (Exception e) {
			Message.printError("CatalogRequests", e, "Error while get existing declarations");
			return null;
		}
	}
}
