/*
 * Describes one data set of a DataSetGroup as a mapping resource. At construction it builds a
 * Resource record from the data set's file name, the session user, and metadata from a provider
 * loaded by class name. withId builds a completely new object instead of changing this one, so the
 * declaration directory, the file path and the metadata are all worked out again for the new id.
 */
package com.torvibex.app.ext.publisher.mapping;

import com.torvibex.mapping3d.model.resource.Resource;
import com.torvibex.mapping3d.session.upload.tool.MetaDataProvider;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetGroup;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;

class AResourceDataSet extends AResource
{
        /**
         * The group containing this data set.
         */
        private DataSetGroup dataSetGroup;


        /** The data set described by this resource. */
        private DataSet dataSet;


        private String name;

        private Resource resource;


        /**
         * Throws if the metadata provider cannot be loaded or fails, so a caller gets no
         * half-built resource.
         */
        AResourceDataSet(long _id, MappingSession session,
                DataSetGroup dataSetGroup, DataSet dataSet, boolean isBasemap)
                throws Exception
        {
                // The superclass derives declarationDirectory from the organisation and this id,
                // and mainFile from the file-name part of the data set's path.
                super(_id, session, dataSet.getResourceName());

                this.dataSetGroup = dataSetGroup;
                this.dataSet = dataSet;

                // Uses the data set name unless the description supplies a user-facing name, which
                // then takes priority.
                this.name = this.dataSet.getDataSetName();
                if (this.dataSet.getDataSetDescription() != null
                        && this.dataSet.getDataSetDescription().getUserName() != null)
                {
                        this.name = this.dataSet.getDataSetDescription().getUserName();
                }

                this.resource = new Resource();
                this.resource.id = new Long(_id);
                this.resource.name = this.name;
                // The path points into the declaration directory, not at the source file. If the
                // source is "C:\data\map.tif", mainFile is "map.tif", so file becomes
                // declarationDirectory + "map.tif" and type is set from that path's extension.
                this.resource.file = this.declarationDirectory + mainFile;
                this.resource.directory = FileSystem.getParentFile(resource.file);
                this.resource.storage_spaceId = STORAGE_SPACE_ID;
                this.resource.type = getFileExtension(resource.file);
                this.resource.userId = session.getUser().id;
                // The organisation is read from the session user here, while the superclass reads
                // it from session.getOrganisation().
                this.resource.organisationId = session.getUser().organisation.id;

                // Placeholder values for the number of files and bytes
                this.resource.num_files = 1L;
                this.resource.num_bytes = 1000L;

                this.resource.status = "ready";

                // Derived from file metadata
                Message.print("AResourceDataSet", "Reading metadata of dataset file '"
                        + dataSet.getResourceName() + "'");

                // A new provider is loaded by class name on each construction. A missing class or
                // a class that does not implement MetaDataProvider raises an exception out of the
                // constructor.
                MetaDataProvider metadata = (MetaDataProvider)
                        Class.forName("com.torvibex.app.torvibex.util.CloudUploadReference")
                                .newInstance();
                this.resource.resource_metadata = metadata.getResourceMetaData(dataSet.getResourceName(), null);

                // No permissions yet
                this.resource.resource_permissions = new ArrayList<>();
                // Stored as 1 or 0, which withId reads back with == 1. is_dem is never set, so
                // isDem reports false.
                this.resource.is_basemap = (isBasemap ? 1 : 0);
        }


        @Override
        final AResource withId(Long _id) throws Exception
        {
                return new AResourceDataSet(_id, session, dataSetGroup, dataSet,
                        this.resource.is_basemap == 1);
        }


        @Override
        final String getResourceFile() throws Exception
        {
                // Returns the original data set path, not resource.file inside the declaration
                // directory.
                return dataSet.getResourceName();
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

        final DataSet getDataSet()
        {
                return dataSet;
        }
}
