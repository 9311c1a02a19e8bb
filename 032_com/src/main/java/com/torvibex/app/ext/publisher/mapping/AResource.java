package com.torvibex.app.ext.publisher.mapping;

import com.torvibex.mapping3d.model.resource.Resource;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;

/**
 * The first step in the mapping process is to collect a set of resources
 * that should be made available in the given project. This class is inherited
 * by any of the objects that can include resource declarations.
 *
 */
abstract class AResource
{
        /**
         * Every resource built by the subclasses is assigned this storage space.
         */
        public static final Long STORAGE_SPACE_ID = 1L;


        /**
         * The session in which the mapping is occurring.
         */
        protected MappingSession session;


        /** Default data location of the resource, derived from the
            organisation and the resource id. */
        protected String declarationDirectory;


        /** Directory containing the resource file, with a trailing slash. */
        protected String resourceDirectory;


        /** File within the resource directory that should be read. */
        protected String mainFile;


        /**
         * Create a resource, with the given resource file and given id.
         *
         * @param _id The id of the resource.
         * @param session The mapping session.
         * @param resourceFile The file to be uploaded.
         */
        AResource(long _id, MappingSession session, String resourceFile)
        {
                // The session and its organisation must be non-null. The declaration directory
                // depends on both the organisation id and the resource id.
                this.session = session;
                this.declarationDirectory
                        = Resource.getDefaultDataLocation(
                                session.getOrganisation().id,
                                new Long(_id));

                // Built from the original path, with backslashes turned into slashes and a
                // trailing slash added.
                resourceDirectory = getParentDirectory(resourceFile);

                String normalizedFile = resourceFile.replace("\\", "/");
                // Keeps only the file name after the parent directory. If the parent of
                // "data/maps/a.tif" is "data/maps", mainFile is "a.tif".
                mainFile = normalizedFile.substring(getParentDirectory(
                        normalizedFile).length());

                Message.print("AResource", "Created a resource with id " + _id);
                Message.print("AResource", "> resourceFileName = '" + resourceFile + "'");
                Message.print("AResource", "> resourceDirectory = '" + resourceDirectory + "'");
                Message.print("AResource", "> mainFile = '" + mainFile + "'");
                Message.print("AResource", "> declarationDirectory = '" + declarationDirectory + "'");
        }


        /**
         * The result always ends with "/" and uses only forward slashes.
         */
        private static String getParentDirectory(String fileName)
        {
                fileName = fileName.replace("\\", "/");
                return FileSystem.getParentFile(fileName) + "/";
        }


        /**
         * Get a copy of this with the given (temporary or actual) id.
         * @param id the actual id to set.
         * @return A copy of this resource, with the given id.
         */
        abstract AResource withId(Long id) throws Exception;

        /**
         * Get the path to the file/directory with this instance
         * @return path to the file referenced by this
         * @throws Exception
         */
        abstract String getResourceFile() throws Exception;

        /**
         * Get the resource object for this resource object.
         * @return the resource object for this resource object.
         */
        abstract Resource getResource();


        /**
         * Get whether this resource is currently declared as a base map.
         * @return True if this is defined as a base map.
         */
        public boolean isBasemap()
        {
                // A missing resource or a null flag counts as false, and any non-zero flag counts
                // as true.
                Resource resource = this.getResource();

                if (resource == null) return false;
                if (resource.is_basemap == null) return false;

                if (resource.is_basemap != 0) return true;

                return false;
        }

        /**
         * Get whether this resource is currently declared as a digital
         * elevation model.
         * @return True if this is defined as a digital elevation model.
         */
        public boolean isDem()
        {
                Resource resource = this.getResource();

                if (resource == null) return false;
                if (resource.is_dem == null) return false;

                if (resource.is_dem != 0) return true;

                return false;
        }

        /**
         * Get the name to display for this resource.
         * @return the name to display for this resource.
         */
        abstract String getResourceName();

        static String getFileExtension(String path)
        {
                return FileSystem.getExtension(path);
        }

        public String getDeclarationDirectory()
        {
                return declarationDirectory;
        }

        public String getResourceDirectory()
        {
                return resourceDirectory;
        }
}
