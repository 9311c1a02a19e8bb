package com.torvibex.mapping3d.cluster;

import com.torvibex.mapping3d.account.Login;
import com.torvibex.mapping3d.model.resource.Resource;
import com.torvibex.mapping3d.model.user.User;
import com.torvibex.mapping3d.session.Session;
import com.torvibex.mapping3d.session.request.SessionResponse;
import com.torvibex.mapping3d.session.request.UnloadResourceRequest;
import com.torvibex.tool.message.Message;

import java.util.Properties;

/**
 * The storage nodes of the 3D mapping service, seen from a client.
 */
public final class MappingCluster {

    /** Static helpers only. */
    private MappingCluster() {
    }

    /**
     * Asks the storage node of a resource to drop what it keeps of it, so that updated files are
     * read again. Only a user of the resource's organisation may ask.
     *
     * @param login the login of the user
     * @param user the user
     * @param resource the resource
     * @return true when the node unloaded the resource
     */
    public static boolean unloadResource(Login login, User user, Resource resource) {
        if (user == null || user.organisation == null || user.organisation.id == null
                || !user.organisation.id.equals(resource.organisationId)) {
            Message.printWarning("MappingCluster", "User " + user + " is not of the organisation of resource " + resource.id);
            return false;
        }
        Session session = null;
        try {
            session = Session.create("upload", login, new Properties());
            session.openResource(resource);
            SessionResponse response = session.process(resource, new UnloadResourceRequest(login.getAccessToken(), resource.id));
            Message.print("MappingCluster", "Unloading resource " + resource.id + " answered " + response);
            return response.getStatus() == SessionResponse.STATUS_OK;
        }
        catch (Exception e) {
            Message.printError("MappingCluster", e, "Error while unloading resource " + resource.id);
            return false;
        }
        finally {
            if (session != null) session.close();
        }
    }
}
