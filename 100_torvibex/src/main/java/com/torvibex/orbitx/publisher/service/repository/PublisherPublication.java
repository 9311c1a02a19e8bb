/*
 * Exposes one named publication to the data services. It reports which coordinate systems and
 * layers the publication offers and resolves a layer name to a cached PublisherLayer. Each call
 * looks the publication up again through the repository's managers, so changes to the stored
 * publication show up without rebuilding this object. The user fixed at construction decides
 * whether the admin-only extra, every resource with a force-hosted file, is added.
 */
package com.torvibex.orbitx.publisher.service.repository;

import com.torvibex.mapping3d.model.publication.Publication;
import com.torvibex.mapping3d.model.resource.Resource;
import com.torvibex.mapping3d.model.user.User;
import com.torvibex.mapping3d.model.workspace.WorkspaceResource;
import com.torvibex.orbit.system.repository.DataLayer;
import com.torvibex.orbit.system.repository.DataPublication;
import com.torvibex.tool.Strings;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.datakey.JSON;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.List;

public class PublisherPublication extends DataPublication {

    private PublisherRepository repository;
    private String publicationName;
    private User user;

    /**
     * user may be null, for instance when the publication is in guest mode and no token or
     * credentials were sent.
     */
    public PublisherPublication(PublisherRepository repository, String publicationName, User user) {
        super(publicationName, publicationName);
        this.repository = repository;
        this.publicationName = publicationName;
        this.user = user;
    }

    @Override
    public List<String> getCRSList() {
        // Looks the publication up by the inherited name, which the constructor sets to the same
        // value as publicationName.
        Publication publication = this.repository.getPublicationManager().findByName(this.name);
        if (publication == null) {
            return null;
        }
        // Null is returned when the publication is unknown or its configuration does not decode. A
        // decoded configuration whose preferred_crs value splits to nothing gives an empty list.
        DataKey dataKey = JSON.decode(publication.configuration);
        if (dataKey != null) {
            List<String> crsList = new ArrayList<String>();
            // preferred_crs holds a comma-separated list, e.g. 'EPSG:4326,EPSG:3857' yields two
            // entries, added in split order.
            String[] result = Strings.split(dataKey.getChildValue("preferred_crs", null), ",");
            if (result != null) {
                for (String entry : result) {
                    crsList.add(entry);
                }
            }
            return crsList;
        }
        return null;
    }

    @Override
    public ArrayList<String> getLayerNames(String context) throws Exception {
        // A missing publication, workspace or resource list yields an empty list rather than null.
        ArrayList<String> layerList = new ArrayList<String>();
        Publication publication = this.repository.getPublicationManager().findByName(this.publicationName);
        if (publication == null) {
            return layerList;
        }
        if (publication.workspace == null) {
            return layerList;
        }
        if (publication.workspace.workspaceResources == null) {
            return layerList;
        }
        // Workspace entries are skipped when their resource or its id is missing, or when the id
        // no longer resolves.
        for (WorkspaceResource workspaceResource : (List<WorkspaceResource>) publication.workspace.workspaceResources) {
            if (workspaceResource.resource == null) {
                continue;
            }
            if (workspaceResource.resource.id == null) {
                continue;
            }
            Resource resource = this.repository.getResourceManager().findById(workspaceResource.resource.id);
            if (resource == null) {
                continue;
            }
            // In wfs context the publication-level flag is tested for each entry. With is_wfs 0
            // every resource is skipped and the list ends empty.
            if (context != null && Strings.equals(context, "wfs")) {
                if (publication.is_wfs.intValue() == 0) {
                    continue;
                }
            }
            if (context != null && Strings.equals(context, "wfst")) {
                // In wfst context a resource is kept when the publication allows wfst or the
                // resource itself is force-hosted. For example, with is_wfst 0, a.shp is dropped
                // and b.odb is kept.
                if (publication.is_wfst.intValue() == 0 && !PublisherRepository.isForceHostedResource(resource.file)) {
                    continue;
                }
            }
            layerList.add(resource.name);
        }
        // In wfst context the admin user also receives every force-hosted resource known to the
        // resource manager, even those outside this publication, without repeating names already
        // listed.
        if (this.user != null && Strings.equals(this.user.username, "admin")) {
            if (context != null && Strings.equals(context, "wfst")) {
                for (Resource resource : this.repository.getResourceManager().list()) {
                    if (PublisherRepository.isForceHostedResource(resource.file)) {
                        if (!layerList.contains(resource.name)) {
                            layerList.add(resource.name);
                        }
                    }
                }
            }
        }
        return layerList;
    }

    @Override
    public DataLayer findLayerByName(String layerName) throws Exception {
        // Matching is case-insensitive and, unlike getLayerNames, ignores the request context.
        if (layerName == null || layerName.equals("")) {
            return null;
        }
        Publication publication = this.repository.getPublicationManager().findByName(this.publicationName);
        if (publication == null) {
            return null;
        }
        if (publication.workspace == null) {
            return null;
        }
        if (publication.workspace.workspaceResources == null) {
            return null;
        }
        for (WorkspaceResource workspaceResource : (List<WorkspaceResource>) publication.workspace.workspaceResources) {
            if (workspaceResource.resource == null) {
                continue;
            }
            if (workspaceResource.resource.id == null) {
                continue;
            }
            Resource resource = this.repository.getResourceManager().findById(workspaceResource.resource.id);
            if (resource == null) {
                continue;
            }
            if (layerName.equalsIgnoreCase(resource.name)) {
                // The repository caches layers by resource name, so repeated lookups return the
                // same layer object.
                return this.repository.getLayer(publication, resource);
            }
        }
        // For admin, force-hosted resources outside the workspace can also be resolved, and their
        // layer is created against this publication.
        if (this.user != null && Strings.equals(this.user.username, "admin")) {
            for (Resource resource : this.repository.getResourceManager().list()) {
                if (PublisherRepository.isForceHostedResource(resource.file)) {
                    if (layerName.equalsIgnoreCase(resource.name)) {
                        return this.repository.getLayer(publication, resource);
                    }
                }
            }
        }
        Message.printWarning("PublisherPublication", "Layer '"+layerName+"' not found in publication '"+this.publicationName+"'");
        return null;
    }

}
