/*
 * Holds one client session: an access token, a user, an optional publication and an optional EOS
 * login, plus a cloud context and a source IP set later. The session expires LEASE_TIME seconds
 * after its last updateAccessTime call, which the constructor makes once, and isActive compares
 * that expiry with the clock. close logs the EOS login out through the owning service at most
 * once, and checkEOSLease renews it. The file name methods look up the resource through the
 * service's entity manager and require the path to lie under the resource's data directory.
 */
package com.torvibex.orbitx.publisher.service;

import com.torvibex.app.ext.publisher.mapping.StorageServiceSession;
import com.torvibex.mapping3d.model.Mapping3D;
import com.torvibex.mapping3d.model.publication.Publication;
import com.torvibex.mapping3d.model.resource.Resource;
import com.torvibex.mapping3d.model.user.User;
import com.torvibex.services.login.publics.Login;
import com.torvibex.services.login.request.LeaseRequest;
import com.torvibex.services.login.request.LogoutRequest;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.message.Message;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MappingSession3DM implements StorageServiceSession {
    /**
     * Measured in seconds: 15 * 60 = 900, which updateAccessTime turns into 900000 ms.
     */
    public static final long LEASE_TIME = 15 * 60;
    /**
     * A SimpleDateFormat must not be used by several threads at once, so
     * getEOSLoginStartTimeString locks this shared instance while formatting.
     */
    private static SimpleDateFormat startTimeFormat = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss");
    public User user;
    private MappingService3DM service;
    private Login eosLogin;
    private String accessToken;
    private Date createdAt, expiresAt;
    private Publication publication;
    private boolean closed;
    private String sourceIp;
    private String cloudContext;

    public MappingSession3DM(MappingService3DM service, String accessToken, User user, Publication publication,
                             Login eosLogin) {
        this.service = service;
        this.accessToken = accessToken;
        this.user = user;
        this.publication = publication;
        this.eosLogin = eosLogin;

        this.createdAt = new Date();
        this.updateAccessTime();
        this.closed = false;
    }

    public boolean isCloudLogin() {
        // A session counts as a cloud login exactly when a cloud context has been set.
        if (cloudContext != null) {
            return true;
        }
        return false;
    }

    public String getCloudContext() {
        return cloudContext;
    }

    public void setCloudContext(String cloudContext) {
        this.cloudContext = cloudContext;
    }

    public String getEOSLoginId() {
        // Returns null both when no EOS login exists and when it is already closed.
        if (eosLogin == null || eosLogin.isClosed()) {
            return null;
        }
        return eosLogin.getLoginId();
    }

    public Long getEOSLoginStartTime() {
        if (eosLogin == null) {
            return null;
        }
        return eosLogin.getStartTime();
    }

    public String getEOSLoginStartTimeString() {
        // Requires a non-null EOS login; the start time is read as epoch milliseconds.
        Date date = new Date(eosLogin.getStartTime());
        synchronized (startTimeFormat) {
            return startTimeFormat.format(date);
        }
    }

    public String getAccessToken() {
        return accessToken;
    }

    public User getUser() {
        return user;
    }

    public Publication getPublication() {
        return publication;
    }

    public void setSourceIp(String sourceIp) {
        this.sourceIp = sourceIp;
    }

    public String getSourceIp() {
        return sourceIp;
    }

    public boolean isActive() {
        // The constructor sets expiresAt, so it is never null here; the session stays active until
        // the exact expiry instant.
        return expiresAt.after(new Date());
    }

    public void close() {
        if (closed) {
            return;
        }

        // The flag is set before logging out, so a failed logout is logged and not retried by a
        // second close.
        closed = true;
        if (eosLogin != null) {
            try {
                service.getLoginService().process(new LogoutRequest(eosLogin.getLoginId()));
                Message.print("MappingSession3DM", "Closed EOS session.");
            } catch (Exception e) {
                Message.printError("MappingSession3DM", e, "Error while logging out");
            }
        }
    }

    public void updateAccessTime() {
        // Each call moves the expiry to now plus 900 seconds, so calling it on every access keeps
        // a used session alive.
        this.expiresAt = new Date(new Date().getTime() + LEASE_TIME * 1000);
    }

    public Resource findResource(Long resourceId) {
        return service.findEntityManager(Resource.class).findById(resourceId);
    }

    public String toAbsoluteFileName(Long resourceId, String relativeFileName) {
        Resource resource;
        if ((resource = findResource(resourceId)) == null) {
            throw new RuntimeException("MappingSession3DM : Failed to find mapping resource '" + resourceId + "'");
        }
        // Backslashes become forward slashes on both sides before the prefix test, so mixed
        // separators still match. A missing resource or a path outside the data directory throws
        // RuntimeException.
        if (!relativeFileName.replace("\\", "/").startsWith(resource.getDataDirectory().replace("\\", "/"))) {
            throw new RuntimeException("MappingSession3DM : Resource (declaration) filename '" + relativeFileName +
                    "' should start with prefix '" + resource.file + "'");
        }

        // The prefix is replaced by the data directory as written and the rest is kept: with data
        // directory C:\data\r1 and C:/data/r1/a.obj, the result is C:\data\r1/a.obj.
        return resource.getDataDirectory() + relativeFileName.substring(resource.getDataDirectory().length());
    }

    public String fromAbsoluteFileName(Long resourceId, String absoluteFileName) {
        Resource resource;
        if ((resource = findResource(resourceId)) == null) {
            throw new RuntimeException("MappingSession3DM : Failed to find mapping resource '" + resourceId + "'");
        }
        if (!absoluteFileName.replace("\\", "/").startsWith(resource.getDataDirectory().replace("\\", "/"))) {
            throw new RuntimeException("MappingSession3DM : Resource (declaration) filename '" + absoluteFileName +
                    "' should start with prefix '" + resource.file + "'");
        }

        // Built the same way as in toAbsoluteFileName: the data directory's length is cut from the
        // front and the directory is put back in its place.
        return resource.getDataDirectory() + absoluteFileName.substring(resource.getDataDirectory().length());
    }

    public void toDataKey(DataKey sessionDataKey) {
        if (accessToken != null) {
            sessionDataKey.addChild(new DataKey("identifier", "" + accessToken));
        }
        // The shared timestamp formatter stays locked while both dates are formatted, for the same
        // reason startTimeFormat is locked.
        synchronized (Mapping3D.TIMESTAMP_FORMAT) {
            if (createdAt != null) {
                sessionDataKey.addChild(new DataKey("created_at", Mapping3D.TIMESTAMP_FORMAT.format(createdAt)));
            }
            if (expiresAt != null) {
                sessionDataKey.addChild(new DataKey("expires_at", Mapping3D.TIMESTAMP_FORMAT.format(expiresAt)));
            }
        }
        // Workspace and publication ids are written only when the session has a publication.
        if (publication != null) {
            DataKey workspaceDataKey, publicationDataKey;
            (workspaceDataKey = new DataKey("workspace", "")).addChild(new DataKey("id", "" + publication.workspace.id));
            (publicationDataKey = new DataKey("publication", "")).addChild(new DataKey("id", "" + publication.id));
            sessionDataKey.addChild(workspaceDataKey);
            sessionDataKey.addChild(publicationDataKey);
        }
    }

    public void checkEOSLease() {
        // Without an EOS login there is no lease to renew; renewal errors are logged and not
        // passed to the caller.
        if (eosLogin == null) {
            return;
        }

        try {
            service.getLoginService().process(new LeaseRequest(eosLogin.getLoginId()));
            Message.print("MappingSession3DM", "Renewed lease of login '" + eosLogin.getLoginId() + "'");
        } catch (Exception e) {
            Message.printError("MappingSession3DM", e, "Error while renewing lease");
        }
    }
}
