/*
 * Turns a resource path into a DataSet by choosing a reader from the path's extension. OWFS files
 * and streamed OVT files are opened directly from the path. Any other path is first read fully
 * into a byte array, from the resource pool or the file system, and OVF, OVT and OXF files are
 * parsed from those bytes. After a successful open, the resource's CRS is copied into the dataset
 * description. isDataSetResource accepts the same seven extensions that openADataSet handles.
 */
package com.torvibex.orbitx.publisher.dataset;

import com.torvibex.mapping3d.account.Login;
import com.torvibex.mapping3d.model.Mapping3D;
import com.torvibex.mapping3d.model.resource.Resource;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetPermissions;
import com.torvibex.orbit.core.dataset.MemoryDataSet;
import com.torvibex.orbit.core.dataset.factory.ADataSetFactory;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.ResourceCRS;
import com.torvibex.orbit.system.dataset.driver.ResourcePool;
import com.torvibex.orbitx.driver.geojson.GeoJSONDriver;
import com.torvibex.orbitx.driver.kml.KMLDriver;
import com.torvibex.orbitx.driver.ovf.OVFFileReader;
import com.torvibex.orbitx.driver.ovt.OVTDataSet;
import com.torvibex.orbitx.driver.oxf.OXFReader;
import com.torvibex.plugin.wfs.orbit.OWFSFile;
import com.torvibex.plugin.wfs.orbit.WFSServices;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.itemio.ByteArrayInput;
import com.torvibex.tool.itemio.ItemInput;
import com.torvibex.tool.message.Message;

import java.io.ByteArrayInputStream;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This factory open a resource dataset as an IDataSet
 * <p/>
 *
 */
public final class DataSetFactory implements ADataSetFactory {

    /**
     * Opens a resource as a dataset, choosing the reader from the resource path.
     */
    public final DataSet openADataSet(Object loginData, Object loginResource, ResourcePool resourcePool, String path,
                                boolean streaming, Properties flags) throws Exception {

        // Stays null when no branch matches; null is also what the caller receives in that case.
        DataSet dataSet = null;

        // The flags are only written to the log in this method; they do not affect which reader is
        // chosen.
        Message.print("DataSetFactory", "Opening dataset '" + path + "' (streaming? " + streaming + ") with flags: " + flags);

        //--- OWFS File ---
        if (path.endsWith(".owfs")) {
            Message.print("DataSetFactory", "Type OWFS");

            dataSet = OWFSFile.openDataSetFile(path);
        }

        //--- OVT File (streaming) ---
        if (streaming && path.endsWith(".ovt")) {
            Message.print("DataSetFactory", "Type OVT (streaming)");
            // Only the streaming case opens an OVT file remotely here. A non-streaming OVT file
            // falls through to the in-memory branch below.
            dataSet = OVTDataSet.openRemoteFile(path, streaming);
        }

        // This block is reached for every extension except .owfs and streamed .ovt, and also when
        // OWFSFile returned null. For an .owfs path in that last case, no branch below matches, so
        // the failure is logged.
        if (dataSet == null) {

            Message.print("DataSetFactory", "Reading dataset file content");

            //read the file content
            byte[] content;
            if (resourcePool == null) {
                // With no pool, the path is read from the file system, blocking until the
                // asynchronous read completes.
                content = FileSystem.readFileAsync(path).waitFor();
                Message.print("DataSetFactory", "Read " + content.length + " bytes of dataset resource '" + path + "'");
            } else {
                ItemInput input = resourcePool.readResource(path);
                // Returns here without the failure message that is logged at the end of the
                // method.
                if (input == null)
                    return null;

                if (input instanceof ByteArrayInput) {
                    content = ((ByteArrayInput) input).getBuffer();
                } else {
                    // Otherwise the reported resource size decides how many bytes are read into a
                    // new buffer of exactly that length.
                    int size = Numbers.longToInt(resourcePool.getResourceSize(path));
                    content = new byte[size];
                    input.readBytes(content, 0, size);
                }

                // The pool input is handed back to the pool once the bytes are in memory, before
                // any parsing starts.
                resourcePool.closeRead(input);
            }

            Message.print("DataSetFactory", "Creating dataset from file content size " + content.length);

            Model[] models;

            //--- OVF File ---
            if (path.endsWith(".ovf")) {
                // The bytes are wrapped back into an ItemInput so that the OVF reader can parse
                // from memory, with the path attached to the input.
                models = OVFFileReader.readFileFromInput("ovf", new ByteArrayInput(content, 0, content.length, path));
                Message.print("DataSetFactory", "Read " + models.length + " OVF models");
                // OVF datasets open read-only, as do OXF datasets below.
                dataSet = new MemoryDataSet(new DataSetDescription(path), DataSetPermissions.NO_EDITING, models, null, path, null, null);
            }

            //--- OVT File ---
            else if (path.endsWith(".ovt")) {
                ByteArrayInput in = new ByteArrayInput(content, 0, content.length, path);
                OVTDataSet ds = new OVTDataSet(path);
                // The in-memory input is attached before openDataSet, so the dataset is opened
                // from the bytes already read.
                ds.setFileInput(in);
                dataSet = ds.openDataSet();
            }

            //--- OXF File ---
            else if (path.endsWith(".oxf")) {
                ByteArrayInputStream in = new ByteArrayInputStream(content, 0, content.length);
                // OXF content is parsed as an XML DOM, and only its root element is handed to
                // OXFReader.
                Document doc = XMLDocuments.readDocument(in);
                Element element = XMLDocuments.getDocumentElement(doc);
                models = OXFReader.read(element);
                Message.print("DataSetFactory", "Read " + models.length + " OXF models");
                dataSet = new MemoryDataSet(new DataSetDescription(path), DataSetPermissions.NO_EDITING, models, null, path, null, null);
            }

            //--- KML File ---
            else if (path.endsWith(".kml")) {
                Message.print("DataSetFactory", "Type KML");
                dataSet = KMLDriver.createDataSet(path);
            }

            //--- GEOJSON File ---
            else if (path.endsWith(".geojson")) {
                Message.print("DataSetFactory", "Type GeoJSON");
                dataSet = GeoJSONDriver.createDataSet(path);
            }

            //--- ODB File ---
            else if (path.endsWith(".odb")) {
                // For .odb, loginResource must be a Resource and loginData a Login; any other type
                // fails the cast with ClassCastException.
                Resource resource = (Resource) loginResource;
                String featureType = WFSServices.dataSetModelToFeatureType(resource.name, 1L);
                // The WFS feature name is the converted feature type prefixed with "orbit:". For
                // example, if the converter returns "roads", the name is "orbit:roads".
                String featureName = "orbit:" + featureType;
                Properties odbProperties = new Properties();
                odbProperties.setProperty("ServerURL", Mapping3D.getPublicationWFSTUrl());
                odbProperties.setProperty("DataSetName", featureName);
                odbProperties.setProperty("Is3D", "true");
                // The dataset is opened as a 3D WFS layer on the publication WFS-T server, with
                // the login passed along.
                dataSet = OWFSFile.openPropertiesFile((Login) loginData, odbProperties);
            }

        }

        //--- Load the description or report the failure ---
        if (dataSet != null) {
            Message.print("DataSetFactory", "Loading resource descriptor");

            //now load the description
            DataSetDescription description = dataSet.getDataSetDescription();
            // The description is changed in place, so the returned value is not needed here.
            loadResourceDescription(path, description);

            Message.print("DataSetFactory", "Opened dataset '" + path + "'");
        } else {
            Message.printError("DataSetFactory", null, "Failed to load dataset '" + path + "'");
        }

        return dataSet;
    }

    /**
     * Test if a resource can be opened as a dataset
     *
     * @param path Resource path.
     * @return True if viewable.
     */
    public static boolean isDataSetResource(String path) {
        // Matching is case-sensitive, so "data.OVF" is not accepted.
        if (path.endsWith(".ovf"))
            return true;

        if (path.endsWith(".ovt"))
            return true;

        if (path.endsWith(".owfs"))
            return true;

        if (path.endsWith(".oxf"))
            return true;

        if (path.endsWith(".kml"))
            return true;

        if (path.endsWith(".geojson"))
            return true;

        if (path.endsWith(".odb"))
            return true;

        return false;
    }


    /**
     * Opens the given file as a dataset
     *
     * @param loginData     Login data
     * @param loginResource Login resource
     * @param path          Resource path
     * @param streaming     Streaming flag
     * @return Dataset object
     * @throws Exception
     */
    public static DataSet openDataSet(Login loginData, Object loginResource, String path, boolean streaming) throws Exception {
        // Passes a null resource pool, so the file is read from the file system, and null flags.
        DataSetFactory factory = new DataSetFactory();
        return factory.openADataSet(loginData, loginResource, null, path, streaming, null);
    }

    /**
     * Loads the description of a resource
     *
     * @param path Resource path.
     */
    public static DataSetDescription loadResourceDescription(String path, DataSetDescription description) throws Exception {
        //get CRS
        String crs = ResourceCRS.getResourceCRSAsync(path).waitFor();
        // The CRS comes from the resource path alone, not from the dataset content.
        Message.print("DataSetFactory", "Read CRS '" + crs + "' for resource '" + path + "'");

        // A null CRS leaves whatever CRS the description already holds.
        if (crs != null)
            description.setCRS(crs);

        //return it
        return description;
    }
}
