/*
 * Connects the generic data-service repository to the publisher's stored publications, resources,
 * users, groups and sessions. An HTTP request becomes a PublisherPublication only after four
 * checks pass: the publication is found, the caller is identified by bearer token or credentials,
 * the access rule of the publication's user mode is met, and the requested service context is
 * enabled. On refusal, a status code and message are written to the out-parameters and null is
 * returned. Layers are created on demand by getLayer, cached by resource name and opened on a
 * background thread.
 */
package com.torvibex.orbitx.publisher.service.repository;

import com.torvibex.mapping3d.model.publication.Publication;
import com.torvibex.mapping3d.model.resource.Resource;
import com.torvibex.mapping3d.model.user.User;
import com.torvibex.mapping3d.model.user.UserGroup;
import com.torvibex.mapping3d.model.workspace.WorkspaceResource;
import com.torvibex.orbit.system.repository.DataPublication;
import com.torvibex.orbit.system.repository.DataRepository;
import com.torvibex.orbitx.publisher.service.MappingOperations;
import com.torvibex.orbitx.publisher.service.MappingService3DM;
import com.torvibex.orbitx.publisher.service.MappingSession3DM;
import com.torvibex.orbitx.publisher.service.PasswordUtil;
import com.torvibex.orbitx.publisher.service.PublicationManager;
import com.torvibex.orbitx.publisher.service.ResourceManager;
import com.torvibex.orbitx.publisher.service.SessionManager;
import com.torvibex.orbitx.publisher.service.UserGroupManager;
import com.torvibex.orbitx.publisher.service.UserManager;
import com.torvibex.services.login.client.HTTPLogin;
import com.torvibex.tool.Strings;
import com.torvibex.tool.generic.Pair;
import com.torvibex.tool.http.query.HTTPQuery;
import com.torvibex.tool.http.query.ParameterDefinition;
import com.torvibex.tool.http.streams.RequestHeaderReader;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mutable.MInteger;
import com.torvibex.tool.mutable.MString;
import com.torvibex.tool.network.I_ServiceContainer;

import java.util.List;
import java.util.TreeMap;

public class PublisherRepository extends DataRepository {

    /**
     * This query parameter is consulted only when the request does not carry the publication name
     * itself.
     */
    private static final ParameterDefinition PUBLICATION_PARAMETER = new ParameterDefinition("PUBLICATION", false);

    private PublicationManager publicationManager;
    private ResourceManager resourceManager;
    private UserManager userManager;
    private UserGroupManager userGroupManager;
    private SessionManager sessionManager;
    /**
     * Cache of layers keyed by resource name, shared by all publications of this repository and
     * filled by getLayer.
     */
    private TreeMap<String, PublisherLayer> layers;

    /**
     * Wires all managers from the mapping service in one step. The alternative is the no-argument
     * constructor followed by initFromServiceContainer.
     */
    public static PublisherRepository create(MappingService3DM mappingService) {
        SessionManager _sessionManager = mappingService.getSessionManager();
        PublicationManager _publicationManager = (PublicationManager)mappingService.findEntityManager(Publication.class);
        ResourceManager _resourceManager = (ResourceManager)mappingService.findEntityManager(Resource.class);
        UserManager _userManager = (UserManager)mappingService.findEntityManager(User.class);
        UserGroupManager _userGroupManager = (UserGroupManager)mappingService.findEntityManager(UserGroup.class);
        PublisherRepository publisherRepository = new PublisherRepository(
            _sessionManager,
            _publicationManager,
            _resourceManager,
            _userManager,
            _userGroupManager);
        return publisherRepository;
    }

    public PublisherRepository(SessionManager sessionManager, PublicationManager publicationManager, ResourceManager resourceManager, UserManager userManager, UserGroupManager userGroupManager) {
        super("Publisher");
        this.publicationManager = publicationManager;
        this.resourceManager = resourceManager;
        this.userManager = userManager;
        this.userGroupManager = userGroupManager;
        this.sessionManager = sessionManager;
        this.layers = new TreeMap<String, PublisherLayer>();
    }

    /**
     * Leaves every manager null. initFromServiceContainer must succeed before any request is
     * handled, because getPublicationForHttpRequest dereferences the managers.
     */
    public PublisherRepository() {
        this(null, null, null, null, null);
    }

    /**
     * Returns false and changes no manager when the container has no service under serviceId.
     */
    public boolean initFromServiceContainer(I_ServiceContainer serviceContainer, String serviceId) {
        MappingService3DM mappingService;
        mappingService = (MappingService3DM)serviceContainer.find(serviceId);
        if (mappingService == null) {
            Message.printWarning("PublisherRepository", "Failed to find the publisher service '"+serviceId+"'");
            return false;
        }
        this.publicationManager = (PublicationManager)mappingService.findEntityManager(Publication.class);
        this.resourceManager = (ResourceManager)mappingService.findEntityManager(Resource.class);
        this.userManager = (UserManager)mappingService.findEntityManager(User.class);
        this.userGroupManager = (UserGroupManager)mappingService.findEntityManager(UserGroup.class);
        this.sessionManager = mappingService.getSessionManager();
        return true;
    }

    public PublicationManager getPublicationManager() {
        return this.publicationManager;
    }

    public ResourceManager getResourceManager() {
        return this.resourceManager;
    }

    /**
     * True only for files whose extension is odb in any letter case, e.g. 'data/Roads.ODB'. Such
     * resources can be served in wfst context even when the publication's wfst flag is off.
     */
    protected static boolean isForceHostedResource(String filePath) {
        if (Strings.equalsIgnoreCase(FileSystem.getExtension(filePath), "odb")) {
            return true;
        }
        return false;
    }

    @Override
    public DataPublication getPublicationForHttpRequest(String context, String requestPublicationName, HTTPQuery parameters, RequestHeaderReader headers, String userName, MInteger statusCode, MString statusMessage) throws Exception {
        // A name passed with the request wins over the PUBLICATION query parameter.
        String publicationName = requestPublicationName;
        if (publicationName == null) {
            publicationName = parameters.getParameterValue(PUBLICATION_PARAMETER);
        }
        if (publicationName == null) {
            statusCode.set(DataRepository.ERROR_PUBLICATION_NOT_FOUND);
            statusMessage.set("Publication name parameter not found");
            return null;
        }
        Publication publication = this.publicationManager.findByName(publicationName);
        if (publication == null) {
            statusCode.set(DataRepository.ERROR_PUBLICATION_NOT_FOUND);
            statusMessage.set("Publication '"+publicationName+"' not found");
            return null;
        }
        User user = null;
        // A bearer token is resolved to a session. An unknown token rejects the request outright
        // instead of falling back to credentials.
        String authorizationStringValue = headers.getFieldValue("Authorization");
        String authorizationPrefix = "Bearer ";
        if (authorizationStringValue != null && Strings.startsWith(authorizationStringValue, authorizationPrefix)) {
            String token = authorizationStringValue.substring(authorizationPrefix.length());
            MappingSession3DM session = this.sessionManager.findSessionByIdentifier(token);
            if (session == null) {
                statusCode.set(DataRepository.ERROR_LOGIN_FAILED);
                statusMessage.set("Session not found.");
                return null;
            }
            user = session.getUser();
        }
        // Credentials, when present, are checked after the token. If valid, they replace the
        // token's user. A bad username or password fails the request even when the token was
        // valid.
        Pair credential = HTTPLogin.getCredentials(headers, parameters);
        if (credential != null) {
            User entry = this.userManager.findByUsername((String)credential.getElement0());
            if (entry == null) {
                statusCode.set(DataRepository.ERROR_LOGIN_FAILED);
                statusMessage.set("User '"+(String)credential.getElement0()+"' not found");
                return null;
            }
            if (!PasswordUtil.checkUserPassword(entry, (String)credential.getElement1())) {
                statusCode.set(DataRepository.ERROR_LOGIN_FAILED);
                statusMessage.set("User '"+(String)credential.getElement0()+"' not validated");
                return null;
            }
            user = entry;
        }
        // A publication without a user mode is treated as named. Every mode except guest requires
        // an identified user whose access is granted by checkPublicationUserAccess. In guest mode
        // an identified user is kept but none is required.
        String _userMode = publication.userMode;
        if (_userMode == null) {
            _userMode = "named";
        }
        if (!_userMode.equalsIgnoreCase("guest")) {
            if (user == null) {
                statusCode.set(DataRepository.ERROR_LOGIN_FAILED);
                statusMessage.set("No user information found (credentials or token).");
                return null;
            }
            if (!MappingOperations.checkPublicationUserAccess(user, this.userGroupManager, publication)) {
                statusCode.set(DataRepository.ERROR_LOGIN_FAILED);
                statusMessage.set("Publication '"+publicationName+"' not authorized for user '"+user.username+"'");
                return null;
            }
        }
        // Each service context has its own publication flag, and a value of 0 disables it. For
        // example, is_wms 0 rejects a wms request with ERROR_PUBLICATION_NOT_AVAILABLE.
        if (context != null && Strings.equals(context, "wms")) {
            if (publication.is_wms.intValue() == 0) {
                statusCode.set(DataRepository.ERROR_PUBLICATION_NOT_AVAILABLE);
                statusMessage.set("Publication is not allowed in '"+context+"' context.");
                return null;
            }
        }
        if (context != null && Strings.equals(context, "wfs")) {
            boolean requireWFS = true;
            if (publication.is_wfs.intValue() == 0) {
                requireWFS = false;
            }
            if (!requireWFS) {
                statusCode.set(DataRepository.ERROR_PUBLICATION_NOT_AVAILABLE);
                statusMessage.set("Publication is not allowed in '"+context+"' context.");
                return null;
            }
        }
        // wfst passes if any one of three conditions holds: the publication flag is set, some
        // workspace resource is force-hosted, or the user is admin. For example, is_wfst 0 with
        // one .odb resource is still allowed.
        if (context != null && Strings.equals(context, "wfst")) {
            boolean requireWFST = true;
            if (publication.is_wfst.intValue() == 0) {
                requireWFST = false;
            }
            boolean requireForceHosting = false;
            // The scan stops at the first force-hosted resource, since one is enough to allow the
            // request.
            for (WorkspaceResource workspaceResource : (List<WorkspaceResource>) publication.workspace.workspaceResources) {
                Resource resource = this.resourceManager.findById(workspaceResource.resource.id);
                if (PublisherRepository.isForceHostedResource(resource.file)) {
                    requireForceHosting = true;
                    break;
                }
            }
            boolean isAdmin = (user != null && Strings.equals(user.username, "admin"));
            if (!(requireWFST || requireForceHosting || isAdmin)) {
                statusCode.set(DataRepository.ERROR_PUBLICATION_NOT_AVAILABLE);
                statusMessage.set("Publication is not allowed in '"+context+"' context.");
                return null;
            }
        }
        // The identified user, possibly null in guest mode, is handed to the publication so that
        // later layer queries can apply the admin rules.
        return new PublisherPublication(this, publicationName, user);
    }

    /**
     * Only the first call for a resource name creates and opens the layer. Later calls return that
     * same object whatever publication they pass. The returned layer may still be loading.
     */
    public PublisherLayer getLayer(Publication publication, Resource resource) {
        PublisherLayer layer = this.layers.get(resource.name);
        if (layer != null) {
            return layer;
        }
        layer = new PublisherLayer(publication, resource);
        this.layers.put(resource.name, layer);
        layer.openInBackground();
        return layer;
    }

}
