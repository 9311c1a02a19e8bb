/*
 * Builds a resource from a Properties entry, reading the keys id, file, name, basemap and dem.
 * withId copies the properties with a new id and runs the whole constructor again, which reloads
 * the metadata for the same file.
 */
package com.torvibex.app.ext.publisher.mapping;

import com.torvibex.mapping3d.model.resource.Resource;
import com.torvibex.mapping3d.session.upload.tool.MetaDataProvider;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.Properties;

class AResourceFile extends AResource
{
        private Properties p;
        private String file;
        private Resource resource;


        AResourceFile(MappingSession session, Properties p) throws Exception
        {
                // Long.parseLong throws NumberFormatException if "id" is missing or not a whole
                // number, so the object is never built.
                super(Long.parseLong(p.getProperty("id")), session, p.getProperty("file"));
                this.p = p;

                resource = new Resource();
                resource.id = new Long(Long.parseLong(p.getProperty("id")));
                resource.name = p.getProperty("name");
                resource.file = this.declarationDirectory + mainFile;
                resource.directory = FileSystem.getParentFile(resource.file);
                resource.storage_spaceId = STORAGE_SPACE_ID;
                resource.type = getFileExtension(resource.file);
                resource.userId = session.getUser().id;
                resource.organisationId = session.getUser().organisation.id;

                // Placeholder values for the number of files and bytes
                resource.num_files = 1L;
                resource.num_bytes = 1000L;

                resource.status = "ready";

                // Keeps the source path from the properties, separate from resource.file in the
                // declaration directory.
                file = p.getProperty("file");

                // Derived from file metadata
                Message.print("AResourceFile", "Reading metadata of resource file '"
                        + file + "'");

                // A new provider is created by reflection on each construction. A failure to load
                // it propagates out of the constructor.
                MetaDataProvider metadata = (MetaDataProvider)
                        Class.forName("com.torvibex.app.torvibex.util.CloudUploadReference")
                                .newInstance();
                resource.resource_metadata = metadata.getResourceMetaData(file, null);

                // Derived from the properties
                resource.resource_permissions = new ArrayList<>();
                // The default is "false", and only "true" (in any letter case) sets the flag, so a
                // value such as "yes" gives 0.
                boolean isBase = (p.getProperty("basemap", "false").equalsIgnoreCase("true"));
                resource.is_basemap = (isBase ? 1 : 0);

                boolean isDem = (p.getProperty("dem", "false").equalsIgnoreCase("true"));
                resource.is_dem = (isDem ? 1 : 0);
        }

        @Override
        final AResource withId(Long id) throws Exception
        {
                // new Properties(p) uses p as its defaults. Every key except the new "id" is
                // therefore looked up in p, and p itself is left unchanged.
                Properties coped = new Properties(p);
                // A null id becomes the string "null", which fails in Long.parseLong in the
                // constructor.
                coped.setProperty("id", "" + id);
                return new AResourceFile(session, coped);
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

        @Override
        final String getResourceFile() throws Exception
        {
                return file;
        }
}
