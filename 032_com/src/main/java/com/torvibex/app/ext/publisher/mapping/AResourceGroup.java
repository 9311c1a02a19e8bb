package com.torvibex.app.ext.publisher.mapping;

import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
import com.torvibex.app.ext.publisher.model.PublicationProject;
import com.torvibex.mapping3d.model.resource.Resource;

import java.util.ArrayList;

/**
 * Groups several resources under a Resource supplied by the caller, and merges the members'
 * metadata into that object. It does not create its own Resource, so the caller's object is
 * changed. withId passes the same object and the same list again, so the merge runs again and
 * resource.id stays as the caller set it, while only declarationDirectory follows the new id.
 */
class AResourceGroup extends AResource
{
        private Resource resource;

        /**
         * The resources in this group, whose metadata is merged into the
         * group resource.
         */
        private ArrayList<AResource> resources;


        /** Publication for which this project is used. */
        private PublicationProject publication;


        /** The declaration, if the resource is defined by a project. */
        private ProjectDeclaration declaration;


        AResourceGroup(Long _id, Resource resource, MappingSession session,
                ArrayList<AResource> resources,
                PublicationProject publication,
                ProjectDeclaration declaration)
        {
                // _id is unboxed to long here, so a null id throws NullPointerException.
                super(_id, session, resource.file);

                this.resource = resource;
                this.resources = resources;
                this.publication = publication;
                this.declaration = declaration;

                ArrayList<Resource> samples = new ArrayList<>();

                // Collects each member's Resource so that their metadata can be merged into this
                // group's resource.
                for (AResource r : resources)
                {
                        samples.add(r.getResource());
                }

                MergeMetaData.mergeMetaData(this.resource, samples, true, false);
        }


        @Override
        final AResource withId(Long _id) throws Exception
        {
                return new AResourceGroup(_id, resource, session, resources, publication, declaration);
        }


        @Override
        final String getResourceFile() throws Exception
        {
                // The declaration field is documented as present only when the resource comes from
                // a project. If it is null, this call throws NullPointerException.
                return declaration.getProjectFile();
        }


        @Override
        final String getResourceName()
        {
                return resource.name;
        }


        @Override
        final Resource getResource()
        {
                return resource;
        }


        final ArrayList<AResource> getResources()
        {
                return resources;
        }



        /**
         * Matches members by the numeric value of resource.id, not by object identity. A copy made
         * with withId under a different id is therefore not found. Every member's id must be
         * non-null.
         */
        final boolean containsResource(AResource resource)
        {
                for (AResource r : resources)
                {
                        if (r.getResource().id.longValue() == resource.getResource().id.longValue())
                        {
                                return true;
                        }
                }

                return false;
        }


        final PublicationProject getPublication()
        {
                return publication;
        }
}
