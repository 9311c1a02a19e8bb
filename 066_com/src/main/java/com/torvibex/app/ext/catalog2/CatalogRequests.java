/*
 * Static helpers that each wrap one catalog operation in a request object, pass it to
 * I_Service.process and unpack the reply cast to the matching reply type. None of them throw. A
 * null service returns early, and any exception, including a ClassCastException from a reply of
 * the wrong type, is caught and logged through Message, after which a fallback value is returned.
 * The fallbacks differ: most methods return null or nothing, but getUnarchivedList hands back the
 * caller's own array. The class holds no state, so calls may come in any order.
 */
package com.torvibex.app.ext.catalog2;

import com.torvibex.app.ext.catalog2.model.DeclarationList;
import com.torvibex.app.ext.catalog2.request.AddContentReply;
import com.torvibex.app.ext.catalog2.request.AddContentRequest;
import com.torvibex.app.ext.catalog2.request.GetContentReply;
import com.torvibex.app.ext.catalog2.request.GetContentRequest;
import com.torvibex.app.ext.catalog2.request.GetContentsReply;
import com.torvibex.app.ext.catalog2.request.GetContentsRequest;
import com.torvibex.app.ext.catalog2.request.GetDeclarationListReply;
import com.torvibex.app.ext.catalog2.request.GetDeclarationListRequest;
import com.torvibex.app.ext.catalog2.request.GetUnarchivedReply;
import com.torvibex.app.ext.catalog2.request.GetUnarchivedRequest;
import com.torvibex.app.ext.catalog2.request.RemoveContentReply;
import com.torvibex.app.ext.catalog2.request.RemoveContentRequest;
import com.torvibex.app.ext.catalog2.request.UpdateArchiveReply;
import com.torvibex.app.ext.catalog2.request.UpdateArchiveRequest;
import com.torvibex.app.ext.catalog2.request.UpdateColorReply;
import com.torvibex.app.ext.catalog2.request.UpdateColorRequest;
import com.torvibex.app.ext.catalog2.request.UpdateContentReply;
import com.torvibex.app.ext.catalog2.request.UpdateContentRequest;
import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.network.I_Service;

public final class CatalogRequests {

    /**
     * Private and empty so the class cannot be instantiated; every member is static.
     */
    private CatalogRequests() {
    }

    /**
     * Send a request to add a new resource
     * @param service
     * @param identifier
     * @param catalogType
     * @param extension
     * @param vendor
     * @return
     */
    public static String addContent(I_Service service, String identifier, String catalogType, String extension, String vendor) {

        // A null service returns null without logging, so the caller sees the same result as a
        // failed request but gets no log entry.
        if (service == null) {

            return null;

        }

        AddContentReply addedResourceDirName = null;

        try {

            AddContentRequest addContentRequest = new AddContentRequest(identifier, catalogType, extension, vendor);

            // If process returns a reply of another type, the cast throws ClassCastException,
            // which the catch below turns into a logged error and a null result.
            addedResourceDirName = (AddContentReply) service.process(addContentRequest);

            if (addedResourceDirName == null) {

                Message.printError("CatalogRequests", "Errow while add content");

                return null;

            }

            // The directory name is logged and returned as-is, so a reply that carries a null name
            // still yields null to the caller.
            String dirName = addedResourceDirName.getAddedResourceDirName();

            Message.print("CatalogRequests", "Added resource dir-name : " + dirName);

            return dirName;

        } catch (Exception e) {

            Message.printError("CatalogRequests", e, "Error while add content");

            return null;

        }

    }

    /**
     * Send a request to update a resource
     * @param service
     * @param identifier
     * @param catalogType
     * @param projectDeclaration
     * @param statusDirName
     */
    public static void updateContent(I_Service service, String identifier, String catalogType, ProjectDeclaration projectDeclaration, String statusDirName) {

        // The update methods return void, so a null service, a null reply or an exception is
        // invisible to the caller; only the error log records it.
        if (service == null) {

            return;

        }

        UpdateContentReply updateContentReply = null;

        try {

           UpdateContentRequest updateContentRequest = new UpdateContentRequest(identifier, catalogType,  projectDeclaration,  statusDirName);

           updateContentReply = (UpdateContentReply) service.process(updateContentRequest);

           // The reply is only checked for null and its contents are never read; the early return
           // has the same effect as falling through, since nothing follows it.
           if (updateContentReply == null) {

                Message.printError("CatalogRequests", "Errow while update content");

                return;

           }

        } catch (Exception e) {

            Message.printError("CatalogRequests", e, "Error while update content");

        }

    }

    /**
     * Send a request to update the archive
     * @param service
     * @param identifier
     * @param catalogType
     * @param projectDeclaration
     * @param flag
     * @param statusDirName
     */
    public static void updateArchive(I_Service service, String identifier, String catalogType, ProjectDeclaration projectDeclaration, boolean flag, String statusDirName) {

        if (service == null) {

            return;

        }

        UpdateArchiveReply updateArchiveReply = null;

        try {

           // The boolean flag is passed into the request unchanged, with no checks in this method.
           UpdateArchiveRequest updateArchiveRequest = new UpdateArchiveRequest(identifier, catalogType,  projectDeclaration,  flag,  statusDirName);

           updateArchiveReply = (UpdateArchiveReply) service.process(updateArchiveRequest);

           if (updateArchiveReply == null) {

                Message.printError("CatalogRequests", "Errow while update archive");

                return;

           }

        } catch (Exception e) {

            Message.printError("CatalogRequests", e, "Error while update archive");

        }

    }

    /**
     * Send a request to update the color
     * @param service
     * @param identifier
     * @param catalogType
     * @param projectDeclaration
     * @param hexColor
     * @param statusDirName
     */
    public static void updateColor(I_Service service, String identifier, String catalogType, ProjectDeclaration projectDeclaration, String hexColor, String statusDirName) {

        if (service == null) {

            return;

        }

        UpdateColorReply updateColorReply = null;

        try {

           // hexColor goes into the request exactly as given, with no format check here.
           UpdateColorRequest updateColorRequest = new UpdateColorRequest(identifier, catalogType,  projectDeclaration,  hexColor,  statusDirName);

           updateColorReply = (UpdateColorReply) service.process(updateColorRequest);

           if (updateColorReply == null) {

                Message.printError("CatalogRequests", "Errow while update color");

                return;

           }

        } catch (Exception e) {

            Message.printError("CatalogRequests", e, "Error while update color");

        }

    }

    /**
     * Send a request to remove a resource
     * @param service
     * @param identifier
     * @param catalogType
     * @param projectDeclaration
     * @param statusDirName
     * @return
     */
    public static String removeContent(I_Service service, String identifier, String catalogType, ProjectDeclaration projectDeclaration, String statusDirName) {

        if (service == null) {

            return null;

        }

        RemoveContentReply removeContentReply = null;

        try {

           // getName() runs before the request is built, so a null declaration throws a
           // NullPointerException here; it is caught below, returns null, and no request is sent.
           Message.print("CatalogRequests", "Remove content for catalog-type '" + catalogType + "' and declaration '" + projectDeclaration.getName() + "'");

           RemoveContentRequest removeContentRequest = new RemoveContentRequest(identifier, catalogType,  projectDeclaration,  statusDirName);

           removeContentReply = (RemoveContentReply) service.process(removeContentRequest);

           if (removeContentReply == null) {

                Message.printError("CatalogRequests", "Errow while remove content");

                return null;

           }

           // The reply's value goes back to the caller unchanged, and it is logged first.
           String value = removeContentReply.getValue();

           Message.print("CatalogRequests", "Value : " + value);

           return value;

        } catch (Exception e) {

            Message.printError("CatalogRequests", e, "Error while remove content");

            return null;

        }

    }

    /**
     * Get contents
     * @param service
     * @param identifier
     * @param catalogType
     * @param projectTypeName
     * @param projectDeclaration
     * @param helpProjectDeclaration
     * @param isAdmin
     * @return
     */
    public static GetContentsReply getContents(I_Service service, String identifier, String catalogType, String projectTypeName, ProjectDeclaration[] projectDeclaration, ProjectDeclaration[] helpProjectDeclaration, boolean isAdmin) {

        // Starts as null and is the result whenever the service is null or processing throws;
        // unlike the add and remove helpers, a null reply from process is returned without its own
        // error message.
        GetContentsReply contents = null;

        if (service == null) {

            return contents;

        }

        try {

           // An empty DeclarationList stands in for a null array, so the request always carries
           // non-null lists for both the declarations and the help declarations.
           DeclarationList declarationList = new DeclarationList();

           if (projectDeclaration != null) {

            declarationList = new DeclarationList(projectDeclaration);

           }

           DeclarationList helpDeclarationList = new DeclarationList();

           if (helpProjectDeclaration != null) {

            helpDeclarationList = new DeclarationList(helpProjectDeclaration);

           }

           GetContentsRequest getContentsRequest = new GetContentsRequest(identifier, catalogType, declarationList, helpDeclarationList, projectTypeName, isAdmin);

           contents = (GetContentsReply) service.process(getContentsRequest);

        } catch (Exception e) {

            Message.printError("CatalogRequests", e, "Error while get contents");

        }

        return contents;

    }

    /**
     * Get content
     * @param service
     * @param identifier
     * @param catalogType
     * @param projectType
     * @param projectDeclaration
     * @param fileName
     * @return
     */
    public static GetContentReply getContent(I_Service service, String identifier, String catalogType, String projectType, ProjectDeclaration projectDeclaration, String fileName) {

        // As with getContents, null is the result for a null service, a thrown exception or a null
        // reply, and only the exception case is logged.
        GetContentReply projectContent = null;

        if (service == null) {

            return projectContent;

        }

        try {

           GetContentRequest getContentRequest = new GetContentRequest(identifier, catalogType, projectDeclaration, projectType, fileName);

           projectContent = (GetContentReply) service.process(getContentRequest);

        } catch (Exception e) {

            Message.printError("CatalogRequests", e, "Error while get content");

        }

        return projectContent;

    }

    /**
     * Send a request that builds a list with the missing unarchived declarations
     * @param service
     * @param identifier
     * @param catalogType
     * @param projectType
     * @param projectDeclaration
     * @return
     */
    public static ProjectDeclaration[] getUnarchivedList(I_Service service, String identifier, String catalogType, String projectType, ProjectDeclaration[] projectDeclaration) {

        // On every failure path this method returns the caller's own array, so the caller carries
        // on with its input. For example, if three declarations are passed and process throws, the
        // same three come back. A null input array with a null service returns null.
        if (service == null) {

            return projectDeclaration;

        }

        try {

            Message.print("CatalogRequests", "Get unarchived list for catalog-type '" + catalogType + "' and type '" + projectType + "'");

           DeclarationList declarationList;

           // A null input array becomes an empty DeclarationList, so the request never carries a
           // null list.
           if (projectDeclaration == null) {

            declarationList = new DeclarationList();

           } else {

            declarationList = new DeclarationList(projectDeclaration);

           }

           GetUnarchivedRequest getUnarchivedRequest = new GetUnarchivedRequest(identifier, catalogType, projectType, declarationList);

           GetUnarchivedReply unarchivedReply = (GetUnarchivedReply) service.process(getUnarchivedRequest);

           if (unarchivedReply == null) { 

                return projectDeclaration;

           }

           // If the reply holds a null declaration list, this line throws a NullPointerException,
           // and the catch turns it into a return of the input array.
           return unarchivedReply.getDeclarationList().getDeclarations();

        } catch (Exception e) {

            Message.printError("CatalogRequests", e, "Error while get unarchived list");

            return projectDeclaration;

        }

    }

    /**
     * Send a request that builds a list with the existing declarations
     * @param service
     * @param identifier
     * @param catalogType
     * @param projectType
     * @return
     */
    public static ProjectDeclaration[] getExistingDeclarations(I_Service service, String identifier, String catalogType, String projectType) {

        // Unlike getUnarchivedList, this method has no input to fall back on, so a null service, a
        // null reply or an error all give null.
        if (service == null) {

            return null;

        }

        try {

            Message.print("CatalogRequests", "Get existing declarations for catalog-type '" + catalogType + "' and type '" + projectType + "'");

           GetDeclarationListRequest getDeclarationListRequest = new GetDeclarationListRequest(identifier, catalogType,  projectType);

           GetDeclarationListReply declarationListReply = (GetDeclarationListReply) service.process(getDeclarationListRequest);

           if (declarationListReply == null) {

            return null;

           }

           // A reply without a declaration list throws a NullPointerException here, which the
           // catch logs before returning null.
           return declarationListReply.getDeclarationList().getDeclarations();

        } catch (Exception e) {

            Message.printError("CatalogRequests", e, "Error while get existing declarations");

            return null;

        }

    }

}
