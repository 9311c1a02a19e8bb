/*
 * Builds M3DResource instances for the workspace, choosing between the mobile-project and generic
 * implementations from the file name. Each creator checks the mobile type first, then the generic
 * one, and returns null when neither matches. Map-object resources are created without any check.
 */
package com.torvibex.orbitx.publisher.publics;

import com.torvibex.orbitx.publisher.generic.GenericProjectFactory;
import com.torvibex.orbitx.publisher.generic.GenericResource;
import com.torvibex.orbitx.publisher.mapobject.MapObjectResource;
import com.torvibex.orbitx.publisher.mobile.MobileProjectFactory;
import com.torvibex.orbitx.publisher.mobile.MobileResource;
import com.torvibex.tool.message.Message;

/**
 * Creates resource objects.
 *
 */
public class M3DResourceFactory {
    public static M3DResource createMapObjectResource(M3DWorkspace workspace) {
        return new MapObjectResource(workspace);
    }

    /**
     * Mobile is tested before generic, so a name accepted by both checks becomes a MobileResource.
     * Callers must handle the null returned for an unrecognised name.
     */
    public static M3DResource createLocalResource(M3DWorkspace workspace, int resourceId, String workspaceFilename, String baseLocation) {
        Message.print("M3DResourceFactory", "Creating local resource " + workspaceFilename);
        if (MobileProjectFactory.isMobileProjectResource(workspaceFilename)) {
            return MobileResource.createLocal(workspace, resourceId, workspaceFilename, baseLocation);
        } else if (GenericProjectFactory.isGenericResource(workspaceFilename)) {
            // The generic creators in this class all pass false for both trailing flags.
            return GenericResource.createLocal(workspace, resourceId, workspaceFilename, false, false);
        } else {
            return null;
        }
    }

    public static M3DResource createContextShareResource(M3DWorkspace workspace, int collectionId, String collectionFilename) {
        Message.print("M3DResourceFactory", "Creating contextshare resource " + collectionFilename);
        if (MobileProjectFactory.isMobileProjectResource(collectionFilename)) {
            return MobileResource.createContextShare(workspace, collectionId, collectionFilename);
        } else if (GenericProjectFactory.isGenericResource(collectionFilename)) {
            return GenericResource.createContextShare(workspace, collectionId, collectionFilename, false, false);
        } else {
            return null;
        }
    }

    /**
     * The file name only selects the implementation. The resource itself is created from
     * resourceId alone.
     */
    public static M3DResource createResource(M3DWorkspace workspace, String workspaceFilename, int resourceId) {
        Message.print("M3DResourceFactory", "Opening resource " + resourceId + " (" + workspaceFilename + ")");
        if (MobileProjectFactory.isMobileProjectResource(workspaceFilename)) {
            return MobileResource.createFromResourceId(workspace, resourceId);
        } else if (GenericProjectFactory.isGenericResource(workspaceFilename)) {
            return GenericResource.createFromResourceId(workspace, resourceId, false, false);
        } else {
            return null;
        }
    }
}
