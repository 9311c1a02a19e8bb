/*
 * Describes a project declaration as a mapping resource. It builds a Resource whose metadata comes
 * from the plugin's reading of the declaration rather than from a file provider. withId builds a
 * new instance, so the plugin reads the metadata again and the path is worked out again for the
 * new id.
 */
package com.torvibex.app.ext.publisher.mapping;

import com.torvibex.app.ext.publisher.PublisherPlugin;
import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
import com.torvibex.app.ext.publisher.model.PublicationProject;
import com.torvibex.mapping3d.model.resource.Resource;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;

class AResourceProject extends AResource
{
        /**
         * Extension plugin needed to obtain metadata.
         */
        private PublisherPlugin plugin;


        /** Publication for which this project is used. */
        private PublicationProject publication;


        /** The declaration, if the resource is defined by a project. */
        private ProjectDeclaration declaration;


        private String name;

        private Resource resource;


        AResourceProject(long _id, MappingSession session, PublisherPlugin plugin,
                PublicationProject publication,
                ProjectDeclaration declaration) throws Exception
        {
                // The superclass derives declarationDirectory from the organisation and this id,
                // and mainFile from the file-name part of the project file path.
                super(_id, session, declaration.getProjectFile());

                this.plugin = plugin;
                this.publication = publication;
                this.declaration = declaration;

                this.name = this.declaration.getName();

                this.resource = new Resource();
                this.resource.id = new Long(_id);
                this.resource.name = this.name;
                // Points into the declaration directory. For a project file ".../proj/site.xml",
                // mainFile is "site.xml", so file becomes declarationDirectory + "site.xml" and
                // type is set from that path's extension.
                this.resource.file = this.declarationDirectory + mainFile;
                this.resource.directory = FileSystem.getParentFile(resource.file);
                this.resource.storage_spaceId = STORAGE_SPACE_ID;
                this.resource.type = getFileExtension(resource.file);
                this.resource.userId = session.getUser().id;
                // The organisation is read from the session user, not from
                // session.getOrganisation() as in the superclass.
                this.resource.organisationId = session.getUser().organisation.id;

                // Placeholder values for the number of files and bytes
                this.resource.num_files = 1L;
                this.resource.num_bytes = 1000L;

                this.resource.status = "ready";

                // Derived from file metadata
                Message.print("AResourceProject", "Reading metadata of project file '"
                        + declaration.getProjectFile() + "'");
                // Any exception from the plugin propagates out of the constructor.
                this.resource.resource_metadata
                        = plugin.getProjectResourceMetaData(declaration);

                Message.print("AResourceProject", "Read metadata: "
                        + this.resource.resource_metadata);

                // No permissions yet
                this.resource.resource_permissions = new ArrayList<>();
        }


        @Override
        final AResource withId(Long _id) throws Exception
        {
                return new AResourceProject(_id, session, plugin, publication, declaration);
        }


        @Override
        final String getResourceFile() throws Exception
        {
                // Returns the declaration's own project file, not resource.file in the declaration
                // directory.
                return declaration.getProjectFile();
        }


        @Override
        final String getResourceName()
        {
                return name;
        }


        @Override
        final Resource getResource()
        {
                return resource;
        }


        /**
         * The publication is not used when the resource is built; it is kept only so that callers
         * can read it here.
         */
        final PublicationProject getPublication()
        {
                return publication;
        }
}
