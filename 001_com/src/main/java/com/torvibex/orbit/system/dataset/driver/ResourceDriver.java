package com.torvibex.orbit.system.dataset.driver;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.tool.status.StatusList;

import java.util.Properties;

/**
 * Driver that reads and writes one kind of resource (a file format or a database). Drivers are
 * registered by class name with {@link ResourceDriverManager} and created through their public
 * no-argument constructor.
 */
public interface ResourceDriver {

    /**
     * Gets the data set attached as context to the resources of this driver.
     * @return Context data set, or null
     */
    DataSet getContext();

    /**
     * Sets the data set attached as context to the resources of this driver.
     * @param context Context data set, or null
     */
    void setContext(DataSet context);

    /**
     * Describes this driver and the formats it handles.
     * @return Driver information, or null if the driver cannot be described
     * @throws Exception If the description fails
     */
    ResourceDriverInfo getDriverInfo() throws Exception;

    /**
     * Opens a resource; the content is read on first use.
     * @param pool Pool the resource comes from, or null for a plain resource name
     * @param name Resource name
     * @param properties Access properties of the resource
     * @throws Exception If the resource cannot be opened
     */
    void openResource(ResourcePool pool, String name, Properties properties) throws Exception;

    /**
     * Closes the resource and drops whatever was read from it.
     * @throws Exception If closing fails
     */
    void closeResource() throws Exception;

    /**
     * Resets the resource to its original state, leaving it open.
     * @throws Exception If resetting fails
     */
    void resetResource() throws Exception;

    /**
     * Tells if the data set of the resource reads its content on demand.
     * @return True for dynamic reading, false if the whole content is read at once
     */
    boolean hasDynamicReading();

    /**
     * Tells if the resource can be read.
     * @return True if readResource can be called
     * @throws Exception If the check fails
     */
    boolean canReadResource() throws Exception;

    /**
     * Reads the resource into a data set.
     * @param background Driver-specific reading flag
     * @return Data set giving access to the content
     * @throws Exception If reading fails
     */
    DataSet readResource(boolean background) throws Exception;

    /**
     * Tells if data sets can be written to the resource.
     * @return True if writeResource can be called
     * @throws Exception If the check fails
     */
    boolean canWriteResource() throws Exception;

    /**
     * Writes a data set to the resource, or only checks that it could be written.
     * @param dataSet Data set to write
     * @param checkOnly True to only check the data set
     * @param statuses Receives the problems found
     * @throws Exception If the data set cannot be written
     */
    void writeResource(DataSet dataSet, boolean checkOnly, StatusList statuses) throws Exception;
}
